/*
 * Wraps a fixed list of element references in a new page iterator on each request, ignoring the
 * property-type filter.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.List;

public class ListReferenceContentProvider extends ReferenceContentProvider {

	private List<? extends ElementReference> content;

	public ListReferenceContentProvider(List<? extends ElementReference> content) {
		// The list is kept as given; later changes to it show up in pages produced afterwards.
		this.content = content;
	}

	@Override
	protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {
		return new PageIteratorImpl<>(content);
	}

}
