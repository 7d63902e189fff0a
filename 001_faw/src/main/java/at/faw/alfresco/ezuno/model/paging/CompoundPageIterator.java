/*
 * Chains several page iterators into one stream, reading each of them in pages of pageNumItems
 * items. getNextPage holds the cursor state: the current page, the index of the underlying
 * iterator and the start offset for the next page request. Both hasNext and next go through it.
 * pagePosition counts the items handed out from the current page; once it reaches pageNumItems,
 * hasNext returns false and next throws without consulting getNextPage. The paging calls on the
 * compound itself return this, and getPage(int) only changes the size used for later fetches.
 */
package at.faw.alfresco.ezuno.model.paging;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Page Iterator which can iterate several page iterators consecutively.
 */
public class CompoundPageIterator<T> implements PageIterator<T> {
    private List<PageIterator<T>> iterators;
    /**
     * Size of each page requested from an underlying iterator; defaults to 100.
     */
    private long pageNumItems;
    /**
     * Offset within the current underlying iterator where the next page starts; reset to 0 on
     * moving to the next iterator.
     */
    private long pageStartPosition;
    private long pagePosition;
    /**
     * Position in iterators of the underlying iterator being read.
     */
    private int index;
    private PageIterator<T> page;

    public CompoundPageIterator() {
        this(100);
    }

    public CompoundPageIterator(int pageSize) {
        pageNumItems = pageSize;
        pagePosition = 0;
        iterators = new LinkedList<PageIterator<T>>();
    }

    public void add(PageIterator<T> iterator) {
        iterators.add(iterator);
    }

    @Override
    public boolean hasNext() {
        if(!getHasMorePageItems()) {
            return false;
        }
        return getNextPage().hasNext();
    }

    @Override
    public T next() {
        if(!getHasMorePageItems()) {
            throw new NoSuchElementException();
        }

        PageIterator<T> page = getNextPage();
        if(page != null && page.hasNext()) {
            pagePosition++;
            return page.next();
        }
        throw new NoSuchElementException();
    }

    /**
     * For example, with page size 100 the first call reads skipTo(0).getPage(100) from the first
     * iterator and sets the start to 100. When that page is used up but still reports more items,
     * the next call reads skipTo(100).getPage(100) from the same iterator. When it reports no more
     * items, index moves on and reading restarts at offset 0. Past the last iterator an empty
     * iterator is returned, so callers can call hasNext on the result without a null check.
     */
    protected PageIterator<T> getNextPage() {
        // see if we have a next one
        // stay on the same page while elements are available
        if(page != null && page.hasNext()) {
            return page;
        }

        // if the current page is finished, try the next iterator
        if(page != null && !page.getHasMoreItems()) {
            page = null;
            index++;
            pageStartPosition = 0;
            return getNextPage();
        }

        // end of read iterators?
        if(index >= iterators.size()) {
            return new EmptyPageIterator<T>();
        }

        // otherwise read next page from current iterator
        PageIterator<T> iter = iterators.get(index);
        page = iter.skipTo(pageStartPosition).getPage((int) getPageNumItems());
        pageStartPosition += getPageNumItems();
        // A freshly fetched page resets the per-page counter that getHasMorePageItems checks.
        pagePosition = 0;

        return page;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return CompoundPageIterator.this.hasNext();
            }

            @Override
            public T next() {
                return CompoundPageIterator.this.next();
            }
        };
    }

    @Override
    public PageIterator<T> skipTo(long position) {
        // not supported / just return this
        return this;
    }

    @Override
    public PageIterator<T> getPage() {
        return this;
    }

    /**
     * Only pages fetched after this call use the new size; the page already held is kept.
     */
    @Override
    public PageIterator<T> getPage(int maxNumItems) {
        pageNumItems = maxNumItems;
        return this;
    }

    @Override
    public long getPageNumItems() {
        return pageNumItems;
    }

    public boolean getHasMorePageItems() {
        return pagePosition < getPageNumItems();
    }

    @Override
    public boolean getHasMoreItems() {
        // Goes through getNextPage, so it can fetch a new page or advance to the next iterator as
        // a side effect.
        return getNextPage().hasNext();
    }

    /**
     * Returned because the combined count is not computed from the underlying iterators.
     */
    @Override
    public long getTotalNumItems() {
        // unknown?
        return Long.MAX_VALUE;
    }
}
