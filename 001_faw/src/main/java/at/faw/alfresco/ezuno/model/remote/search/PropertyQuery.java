/*
 * Describes a property-based query on one element type, with an optional root, free text, joined
 * types, property values to match and properties to fetch. isLookup decides whether the query
 * counts as a lookup. It honours an explicit setting first, then falls back to rules based on the
 * fetch properties and the type's base type.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyQuery {

	private Identity root;
	private String displayName;
	private ElementType elementType;
	private String text;
	private List<ElementType> joins = new ArrayList<ElementType>();
	private Map<PropertyType, Object> queryProperties = new HashMap<PropertyType, Object>();
	private List<PropertyType> fetchProperties = new ArrayList<PropertyType>();
	/**
	 * Boxed so that null can mean "not set", letting isLookup tell an explicit false apart from no
	 * choice.
	 */
	private Boolean lookup;

	/**
	 * The display name starts as the element type's own and can be overridden; a null element type
	 * throws here.
	 */
	public PropertyQuery(ElementType elementType) {
		this.elementType = elementType;
		this.displayName = elementType.getDisplayName();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setRoot(Identity root) {
		this.root = root;
	}

	public Identity getRoot() {
		return root;
	}

	public ElementType getElementType() {
		return elementType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Replaces the list instance, so addJoins then appends to whatever list was passed in.
	 */
	public void setJoins(List<ElementType> joins) {
		this.joins = joins;
	}

	public List<ElementType> getJoins() {
		return joins;
	}
	
	public void addJoins(ElementType join) {
		this.joins.add(join);
	}

	public Map<PropertyType, Object> getQueryProperties() {
		return queryProperties;
	}

	public void setQueryProperties(Map<PropertyType, Object> queryProperties) {
		this.queryProperties = queryProperties;
	}

	public List<PropertyType> getFetchProperties() {
		return fetchProperties;
	}

	public void setFetchProperties(List<PropertyType> fetchProperties) {
		this.fetchProperties = fetchProperties;
	}

	public void setLookup(boolean lookup) {
		this.lookup = lookup;
	}
	
	/**
	 * Tests run in this order: the explicit flag, then any fetch properties force true, then base
	 * types cmis:document, cmis:folder and F:st:site give false and every other base type gives
	 * true. Example: a cmis:document query with no flag and no fetch properties is not a lookup,
	 * but adding one fetch property makes it one.
	 */
	public boolean isLookup() {
		if (lookup != null) {
			return lookup;
		} else if (fetchProperties != null && !fetchProperties.isEmpty()) {
			return true;
		}
		String type = elementType.getBaseTypeId();
		if ("cmis:document".equals(type)) {
			return false;
		} else if ("cmis:folder".equals(type)) {
			return false;
		} else if ("F:st:site".equals(type)) {
			return false;
		}
		return true;
	}
	
}
