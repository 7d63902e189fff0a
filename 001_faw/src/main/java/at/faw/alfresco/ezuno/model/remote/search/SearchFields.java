package at.faw.alfresco.ezuno.model.remote.search;

/**
 * Base type of the descriptions of a search (see {@link SearchQuery}); it declares no members.
 */
public abstract class SearchFields {

	public SearchFields() {
	}

}
