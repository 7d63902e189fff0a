/*
 * Collects items from a page iterator into a list, dropping null items and, when a filter is
 * given, items it does not match.
 */
package at.faw.alfresco.ezuno.model.paging;

import at.faw.alfresco.ezuno.common.filter.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class to operate on PageIterator objects. Includes methods to efficiently fetch a page of
 * data with or without filters.
 */
public class PageIteratorSupport {
	private PageIteratorSupport() {
	}

    /**
     * A null iterator gives an empty list. max is passed to getPage before filtering, so items the
     * filter rejects still count toward that page.
     */
    public static <T> List<T> getResult(PageIterator<T> page, int max, Filter<T> filter) {
		if(page == null) {
			return new ArrayList<T>(0);
		}

		List<T> results = new ArrayList<T>();
		for(T element : page.getPage(max)) {
			if(element != null && ((filter == null) || filter.matches(element))) {
				results.add(element);
			}
		}
		return results;
	}

	public static <T> List<T> getResult(PageIterator<T> page, int max) {
		return getResult(page, max, null);
	}

	public static <T> List<T> getPageAsList(PageIterator<T> page) {
		return getPageAsList(page, null);
	}

	public static <T> List<T> getPageAsList(PageIterator<T> page, Filter<T> filter) {
		// The reported page size presizes the list; iteration reads the given iterator itself
		// rather than requesting a new page.
		List<T> results = new ArrayList<T>((int) page.getPageNumItems());
		for(T element : page) {
			if(element != null && (filter == null || filter.matches(element))) {
				results.add(element);
			}
		}
		return results;
	}
}
