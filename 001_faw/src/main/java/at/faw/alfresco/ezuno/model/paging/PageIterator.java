package at.faw.alfresco.ezuno.model.paging;

import java.util.Iterator;

/**
 * An iterator that can control paging, like total number of items, hasMore, item count and skipTo.
 */
public interface PageIterator<T> extends Iterator<T>, Iterable<T>  {
    /**
     * skipTo and getPage select a window. An implementation may return itself or a new iterator,
     * so always use the returned value.
     */
    PageIterator<T> skipTo(long position);
    PageIterator<T> getPage();
    PageIterator<T> getPage(int maxNumItems);
    long getPageNumItems();
    boolean getHasMoreItems();
    long getTotalNumItems();
}
