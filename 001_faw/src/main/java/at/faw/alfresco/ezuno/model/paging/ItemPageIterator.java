/*
 * Adapts a CMIS ItemIterable to PageIterator, converting each source item through a ValueAdapter
 * as it is returned. Iteration calls go to the iterable's iterator, and paging and count calls go
 * to the iterable itself. skipTo and getPage wrap the resulting iterable in a fresh instance that
 * shares the same adapter.
 */
package at.faw.alfresco.ezuno.model.paging;

import java.util.Iterator;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.runtime.util.EmptyItemIterable;

/**
 * Uses a CMIS ItemIterable to create a PageIterator adaptable using a ValueAdapter.
 */
public class ItemPageIterator<S, T> implements PageIterator<T> {
    private ItemIterable<S> iterable;
    private ValueAdapter<S, T> adapter;

    public ItemPageIterator(ItemIterable<S> iterable, ValueAdapter<S, T> adapter) {
        // no null
        this.iterable = iterable != null ? iterable : new EmptyItemIterable<S>();
        this.adapter = adapter;
    }

    @Override
    public boolean hasNext() {
        return iterable.iterator().hasNext();
    }

    @Override
    public T next() {
        // Conversion is lazy: only the items actually read are adapted.
        return adapter.adapt(iterable.iterator().next());
    }

    @Override
    public void remove() {
        iterable.iterator().remove();
    }

    @Override
    public PageIterator<T> skipTo(long position) {
        return new ItemPageIterator<S, T>(iterable.skipTo(position), adapter);
    }

    @Override
    public PageIterator<T> getPage() {
        return new ItemPageIterator<S, T>(iterable.getPage(), adapter);
    }

    @Override
    public PageIterator<T> getPage(int maxNumItems) {
        return new ItemPageIterator<S, T>(iterable.getPage(maxNumItems), adapter);
    }

    @Override
    public long getPageNumItems() {
        return iterable.getPageNumItems();
    }

    @Override
    public boolean getHasMoreItems() {
        return iterable.getHasMoreItems();
    }

    @Override
    public long getTotalNumItems() {
        return iterable.getTotalNumItems();
    }

    @Override
    public Iterator<T> iterator() {
        // Returning this lets a for-each loop consume the same iteration state as direct hasNext
        // and next calls.
        return this;
    }
}
