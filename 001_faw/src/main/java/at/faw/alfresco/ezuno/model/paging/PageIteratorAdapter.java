/*
 * Converts the item type of an existing PageIterator through a ValueAdapter. Every call delegates
 * to the wrapped iterator, and next applies the adapter to the item it returns. skipTo and getPage
 * rewrap the resulting iterator with the same adapter, so the conversion carries across pages.
 */
package at.faw.alfresco.ezuno.model.paging;

import java.util.Iterator;

/**
 * Wraps a PageIterator with an adapter to return the corresponding type.
 */
public class PageIteratorAdapter<S, T> implements PageIterator<T> {
    private PageIterator<S> iterator;
    private ValueAdapter<S, T> adapter;

    public PageIteratorAdapter(PageIterator<S> iterator, ValueAdapter<S, T> adapter) {
    	this.iterator = iterator;
    	this.adapter = adapter;
    }

	@Override
	public T next() {
		return adapter.adapt(iterator.next());
	}

	@Override
	public PageIterator<T> skipTo(long position) {
		return new PageIteratorAdapter<S, T>(iterator.skipTo(position), adapter);
	}

	@Override
	public PageIterator<T> getPage() {
		return new PageIteratorAdapter<S, T>(iterator.getPage(), adapter);
	}

	@Override
	public PageIterator<T> getPage(int maxNumItems) {
		return new PageIteratorAdapter<S, T>(iterator.getPage(maxNumItems), adapter);
	}

	@Override
	public long getPageNumItems() {
		return iterator.getPageNumItems();
	}

	@Override
	public boolean getHasMoreItems() {
		return iterator.getHasMoreItems();
	}

	@Override
	public long getTotalNumItems() {
		return iterator.getTotalNumItems();
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	/**
	 * Removes from the wrapped iterator; the adapter plays no part.
	 */
	@Override
	public void remove() {
		iterator.remove();
	}

	@Override
	public Iterator<T> iterator() {
		// Returns the same object, so for-each loops share state with direct next calls.
		return this;
	}
}
