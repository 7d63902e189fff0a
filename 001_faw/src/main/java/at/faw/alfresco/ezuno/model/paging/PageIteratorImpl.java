/*
 * Serves a fixed list as a single page that holds every item. The list is copied at construction.
 * One iterator over the copy is created on first use and shared by hasNext, next, remove and
 * for-each loops, so the items can be walked only once. Paging calls return this unchanged, and no
 * further items are ever reported.
 */
package at.faw.alfresco.ezuno.model.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A PageIterator to operate on a list of values.
 */
public class PageIteratorImpl<T> implements PageIterator<T> {
    private List<T> values;
    private Iterator<T> iterator;

    public PageIteratorImpl() {
        this(Collections.<T>emptyList());
    }

    public PageIteratorImpl(List<? extends T> values) {
        // A null list is treated as empty.
        values = values != null ? values : Collections.<T>emptyList();
        this.values = new ArrayList<T>(values.size());
        this.values.addAll(values);
    }

    @Override
    public boolean hasNext() {
        return iterator().hasNext();
    }

    @Override
    public T next() {
        return iterator().next();
    }

    @Override
    public void remove() {
        iterator().remove();
    }

    @Override
    public Iterator<T> iterator() {
        // Created once and kept, so a second for-each loop after the first sees no items.
        if(iterator == null) {
            iterator = values.iterator();
        }
        return iterator;
    }

    @Override
    public PageIterator<T> skipTo(long position) {
        // The position is ignored; the whole list is always the page.
        return this;
    }

    @Override
    public PageIterator<T> getPage() {
        return this;
    }

    @Override
    public PageIterator<T> getPage(int maxNumItems) {
        return this;
    }

    @Override
    public long getPageNumItems() {
        // Page size equals total size, e.g. 3 for a three-element list.
        return getTotalNumItems();
    }

    @Override
    public boolean getHasMoreItems() {
        // all items
        return false;
    }

    @Override
    public long getTotalNumItems() {
        return values.size();
    }
}
