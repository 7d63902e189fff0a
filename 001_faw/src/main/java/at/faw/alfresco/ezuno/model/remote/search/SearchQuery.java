/*
 * Holds the settings of a CMIS search as a mutable bean. These settings are the free text, a root
 * identity, the FROM type and its alias, the linking operator, variables, and properties with an
 * optional filter. Raw field, join and where clauses, a lookup flag and a depth are also kept.
 * Values never set keep the defaults declared below. The join and where arrays start null and grow
 * through the add methods.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Stores information for performing a CMIS query.
 */
public class SearchQuery extends SearchFields {

	public static final String SCORE_QUERY_NAME = "SEARCH_SCORE";

	public static final String DEFAULT_FROM = "cmis:document";
	public static final String DEFAULT_ALIAS = "o";
	public static final SearchOperator DEFAULT_OPERATOR = SearchOperator.OR;

	public static final String VAR_USER = "user";
	public static final String VAR_NOW = "now";
	public static final String VAR_TODAY = "today";
	
	private Identity root;
	private String text;

	/**
	 * Defaults are OR, cmis:document and alias o, kept until a setter replaces them.
	 */
	private SearchOperator operator = DEFAULT_OPERATOR;
	private String from = DEFAULT_FROM;
	private String alias = DEFAULT_ALIAS;
	private Map<String, Object> variables = new HashMap<String, Object>();

	private List<PropertyType> properties = new ArrayList<PropertyType>();
	private Filter<ElementReference> filter;

	private String[] fields;
	private SearchJoin[] joins;
	private String[] wheres;

	/**
	 * Boxed so that null can mean never set, in which case isLookup falls back to the property
	 * list.
	 */
	private Boolean lookup;
	/**
	 * Defaults to TREE until setDepth replaces it.
	 */
	private SearchDepth depth = SearchDepth.TREE;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Identity getRoot() {
		return root;
	}

	public void setRoot(Identity root) {
		this.root = root;
	}

	public void setFrom(String text) {
		this.from = text;
	}

	public String getFrom() {
		return from;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setOperator(SearchOperator operator) {
		this.operator = operator;
	}

	public SearchOperator getOperator() {
		return operator;
	}

	public List<PropertyType> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyType> properties) {
		this.properties = properties;
	}
	
	public void addProperties(List<PropertyType> properties) {
		this.properties.addAll(properties);
	}

	public void setFilter(Filter<ElementReference> filter) {
		this.filter = filter;
	}

	public Filter<ElementReference> getFilter() {
		return filter;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public String[] getFields() {
		return fields;
	}

	public void setFields(String... fields) {
		this.fields = fields;
	}

	public void setJoins(SearchJoin... joins) {
		this.joins = joins;
	}

	public SearchJoin[] getJoins() {
		return joins;
	}

	public void addJoins(SearchJoin... joins) {
		// ArrayUtils.addAll returns a new array and treats a null side as empty, so the first call
		// works while joins is still null. For example, null plus [j1] gives [j1], and a later
		// [j2] gives [j1, j2].
		this.joins = ArrayUtils.addAll(this.joins, joins);
	}

	public void setWheres(String... wheres) {
		this.wheres = wheres;
	}

	public void addWheres(String... wheres) {
		// Grows the same way as addJoins: a new array on each call, keeping call order.
		this.wheres = ArrayUtils.addAll(this.wheres, wheres);
	}

	public String[] getWheres() {
		return wheres;
	}

	public void setLookup(boolean lookup) {
		this.lookup = lookup;
	}

	public boolean isLookup() {
		// Without an explicit setLookup the answer follows the properties: true if there is at
		// least one, false if the list is empty or null. Once set, the stored value wins.
		return lookup == null ? CollectionUtils.isNotEmpty(getProperties()) : lookup;
	}
	
	public SearchDepth getDepth() {
		return depth;
	}
	
	public void setDepth(SearchDepth depth) {
		this.depth = depth;
	}

}
