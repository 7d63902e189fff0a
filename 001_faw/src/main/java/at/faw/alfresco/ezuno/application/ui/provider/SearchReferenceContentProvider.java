/*
 * Supplies pages of element references from a search context. Each content request builds queries
 * for the remote service's repository, adds the requested property types, and runs the search.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.List;

public class SearchReferenceContentProvider extends ReferenceContentProvider {

	private RemoteService remoteService;

	private SearchContext context;

	public SearchReferenceContentProvider(RemoteService remoteService, SearchContext context) {
		super();
		this.remoteService = remoteService;
		this.context = context;
	}

	@Override
	protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {

		// Queries are built on every call against whatever repository the service reports at that
		// moment. The filter is then attached to them as the properties to return.
		SearchQueries queries = context.createQueries(remoteService.getRepository());
		queries.addProperties(filter);

		return remoteService.search(queries);
	}
}
