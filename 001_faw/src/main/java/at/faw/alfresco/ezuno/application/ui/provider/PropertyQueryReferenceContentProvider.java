/*
 * Runs one property query through the remote service to supply pages of element references. On
 * each content request, the caller's property-type filter is first set as the query's fetch
 * properties.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.List;

public class PropertyQueryReferenceContentProvider extends ReferenceContentProvider {

	private RemoteService remoteService;

	private PropertyQuery query;

	public PropertyQueryReferenceContentProvider(RemoteService remoteService, PropertyQuery query) {
		super();
		this.remoteService = remoteService;
		this.query = query;
	}

	@Override
	protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {

		// This writes into the query held by this provider, so every call changes that same query
		// object before it is searched.
		query.setFetchProperties(filter);

		return remoteService.search(query);
	}
}
