/*
 * A search request holding an option, trimmed text, a focus flag, and the root and execute
 * settings kept by SearchRootContext. create parses an optional option prefix from a query string.
 * createQueries asks the option for its queries and stamps this context's text and root on each
 * one.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.RepositoryReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SearchContext extends SearchRootContext {

	private String searchText;
	private boolean focusSearch;
	private SearchOption option;

	/**
	 * Copies the three local fields; the superclass constructor copies the root context fields.
	 */
	public SearchContext(SearchContext context) {
		super(context);
		this.option = context.option;
		this.searchText = context.searchText;
		this.focusSearch = context.focusSearch;
	}

	/**
	 * Defaults to the ALL option with no root.
	 */
	public SearchContext(String searchText, boolean executeSearch) {
		this(DefaultSearchOption.ALL, searchText, executeSearch);
	}

	public SearchContext(SearchOption option, String searchText, boolean executeSearch) {
		this(option, searchText, null, executeSearch);
	}

	public SearchContext(SearchOption option, String searchText, Identity root, boolean executeSearch) {
		setOption(option);
		setSearchText(searchText);
		setRoot(root);
		setExecuteSearch(executeSearch);
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		// Null becomes an empty string and surrounding whitespace is removed, so getSearchText
		// never returns null.
		this.searchText = StringUtils.trimToEmpty(searchText);
	}

	public SearchOption getOption() {
		return option;
	}

	public void setOption(SearchOption option) {
		this.option = option;
	}

	public boolean isFocusSearch() {
		return focusSearch;
	}

	public void setFocusSearch(boolean focusSearch) {
		this.focusSearch = focusSearch;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares fields reflectively, skipping transient ones, so a newly added field
		// automatically takes part in equality and hashing.
		return EqualsBuilder.reflectionEquals(this, obj, false);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, false);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * Each option's prefix is its id plus "S:", such as "FILES:" or "FOLDERNAMES:", checked
	 * ignoring case in enum order. For example, "files:report" becomes option FILE with text
	 * "report". A query with no known prefix, or a null query, becomes ALL with the whole query,
	 * and null turns into empty text. The search is always marked to execute.
	 */
	public static SearchContext create(Identity root, String query) {
		for (SearchOption option : DefaultSearchOption.values()) {
			String identifier = new StringBuilder(option.getId()).append("S").append(":").toString();
			if (StringUtils.startsWithIgnoreCase(query, identifier)) {
				query = StringUtils.removeStartIgnoreCase(query, identifier);
				return new SearchContext(option, query, root, true);
			}
		}
		return new SearchContext(DefaultSearchOption.ALL, query, root, true);
	}

	public SearchQueries createQueries(RepositoryReference reference) {
		// The option builds the queries first; text and root are then applied to every query,
		// overriding any the option set.
		SearchQueries queries = getOption().createQueries(reference);
		queries.setText(getSearchText());
		queries.setRoot(getRoot());
		return queries;
	}
}
