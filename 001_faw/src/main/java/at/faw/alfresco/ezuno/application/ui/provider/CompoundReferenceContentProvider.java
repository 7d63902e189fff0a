/*
 * Merges the content of several reference providers into one paged result. Each added provider is
 * queried with the same filter, in the order added, and its page iterator is appended to a
 * compound iterator. With no providers, the compound iterator is returned with nothing added.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.paging.CompoundPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.ArrayList;
import java.util.List;

public class CompoundReferenceContentProvider extends ReferenceContentProvider {

    private List<ReferenceContentProvider> providers = new ArrayList<ReferenceContentProvider>();

    public void add(ReferenceContentProvider provider) {
        providers.add(provider);
    }

    @Override
    protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {
        CompoundPageIterator<ElementReference> iterator = new CompoundPageIterator<ElementReference>();
        for (ReferenceContentProvider provider : providers) {
            iterator.add(provider.getContent(filter));
        }
        return iterator;
    }
}
