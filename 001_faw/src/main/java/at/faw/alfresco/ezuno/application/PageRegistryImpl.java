package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.ui.pages.Page;
import at.faw.alfresco.ezuno.application.ui.pages.PageDescriptor;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * Default implementation for the {@link PageRegistry}
 * 
 */
public class PageRegistryImpl implements PageRegistry {

	/**
	 * Set from the last page flagged primary in index order, or otherwise from the first page.
	 */
	private Page mainPage;

	/**
	 * Insertion order is kept, so iteration follows the page index. Callers of getPages() get this
	 * live map, not a copy.
	 */
	private Map<String, Page> pages = new LinkedHashMap<>();

	/**
	 * Specify the list of Pages.
	 * 
	 * @param pages
	 *            a {@code List} of pages as configured in Spring
	 */
	public void setPageList(List<Page> pages) {
		// A null list is treated as empty, leaving the map cleared and mainPage unchanged.
		if (pages == null) {
			pages = Collections.emptyList();
		}

		// sort pages by index-number
		Collections.sort(pages, new PageIndexComparator());

		this.pages.clear();
		for (Page page : pages) {
			PageDescriptor descriptor = page.getPageDescriptor();
			// A duplicate id replaces the earlier page but keeps the earlier map position.
			this.pages.put(descriptor.getId(), page);
			if (descriptor.isPrimary()) {
				this.mainPage = page;
			}
		}
		// Example: pages with index 2 and 1 and none primary give the index 1 page as main page.
		if (mainPage == null && !this.pages.isEmpty()) {
			// if not designated as primary-page use first as main-page
			mainPage = this.pages.values().iterator().next();
		}
	}

	/**
	 * Retrieve the page with the specified id.
	 * 
	 * @param pageId
	 *            the id of the page to be retrieved
	 * @return the page found - may be {@code null}
	 */
	public Page getPage(String pageId) {
		return pages.get(pageId);
	}

	/**
	 * Retrieve all application {@link Page} currently registered.
	 * 
	 * @return a {@code Map} with page ids as keys.
	 */
	public Map<String, Page> getPages() {
		return pages;
	}

	/**
	 * Return the main page of this application (marked by
	 * {@link PageDescriptor#isPrimary() primary=true})
	 * 
	 * @return the primary page if available - otherwise one of the pages.
	 */
	public Page getMainPage() {
		return mainPage;
	}

	private static class PageIndexComparator implements Comparator<Page> {

		@Override
		public int compare(Page o1, Page o2) {
			final PageDescriptor d1 = o1.getPageDescriptor();
			final PageDescriptor d2 = o2.getPageDescriptor();

			// Ascending by index. Integer.compare cannot overflow the way subtracting the two
			// indexes could.
			return Integer.compare(d1.getIndex(), d2.getIndex());
		}

	}

	@Override
	public void onEvent(ApplicationEvent event) {
		// delegate all events to the pages registered in this registry
		for (Page page : getPages().values()) {
			page.onEvent(event);
		}
	}

}
