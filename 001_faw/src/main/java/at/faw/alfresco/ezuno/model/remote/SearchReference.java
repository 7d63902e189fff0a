package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.model.remote.search.SearchContext;

import java.util.Objects;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.commons.lang3.StringUtils;

/**
 * Repository based search definition.
 */
public class SearchReference extends FolderReference {
	/** Query language. */
	private QueryLanguage queryLanguage;
	/** Query root id. */
	private Identity queryRoot;
	/** Search query. */
	private String query;

	/**
	 * Creates a new SearchReference.
	 * 
	 * @param object CmisObject.
	 */
	public SearchReference(Folder object) {
		super(object);
		setQuery((String) object.getPropertyValue("faw:query"));
		// A missing or unknown language falls back to CMIS, so these constructors never leave the
		// language null.
		setQueryLanguage(QueryLanguage.lookup((String) object.getPropertyValue("faw:queryLanguage"),
				QueryLanguage.CMIS));
		// Blank or missing roots become null; a search context is then created without a root.
		setQueryRoot(createIdentity(object.getPropertyValue("faw:queryRoot")));
	}

	/**
	 * Creates a new SearchReference based on a QueryResult.
	 * 
	 * @param result CMIS Query QueryResult.
	 * @param aspects aspects.
	 */
	public SearchReference(QueryResult result, Set<String> aspects) {
		super(result, aspects);
		setQuery((String) result.getPropertyValueById("faw:query"));
		setQueryLanguage(QueryLanguage.lookup(
				(String) result.getPropertyValueById("faw:queryLanguage"), QueryLanguage.CMIS));
		setQueryRoot(createIdentity(result.getPropertyValueById("faw:queryRoot")));
	}

	/**
	 * Create new Identity instance for the passed value.
	 * 
	 * @param value value to create identity.
	 * 
	 * @return identity instance.
	 */
	protected Identity createIdentity(Object value) {
		if (value != null) {
			// Converts non-String property values such as ids to text; a blank result gives null.
			String id = Objects.toString(value, null);

			if (StringUtils.isNotBlank(id)) {
				return Identity.create(id);
			}
		}

		return null;
	}

	/**
	 * Test if the query is valid.
	 * @return true if the query and the query type have been registered.
	 */
	public boolean isValidSearch() {
		// With the language always set by the constructors, validity here depends on a non-empty
		// query.
		return StringUtils.isNotEmpty(getQuery()) && getQueryLanguage() != null;
	}

	/**
	 * Keeps the folder behaviour unchanged.
	 */
	@Override
	public boolean isChildrenCreatable() {
		return super.isChildrenCreatable();
	}

	/** @return the queryRoot */
	public Identity getQueryRoot() {
		return queryRoot;
	}

	/** @param queryRoot the queryRoot to set */
	protected void setQueryRoot(Identity queryRoot) {
		this.queryRoot = queryRoot;
	}

	/** @return the query */
	public String getQuery() {
		return query;
	}

	/** @param query the query to set */
	protected void setQuery(String query) {
		this.query = query;
	}

	/** @param queryLanguage the queryLanguage to set */
	protected void setQueryLanguage(QueryLanguage queryLanguage) {
		this.queryLanguage = queryLanguage;
	}

	/** @return the queryLanguage */
	public QueryLanguage getQueryLanguage() {
		return queryLanguage;
	}

	/** @return search context*/
	public SearchContext createSearchContext() {
		// The query root may be null.
		return SearchContext.create(getQueryRoot(), getQuery());
	}

	@Override
	public boolean isVirtual() {
		// Search references are always virtual.
		return true;
	}
}
