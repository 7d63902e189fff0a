package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.events.InternalEventListener;
import at.faw.alfresco.ezuno.application.ui.pages.Page;

import java.util.Map;

/**
 * Registry for application pages.
 * 
 */
public interface PageRegistry extends InternalEventListener {

	/**
	 * Retrieve the page with the specified id.
	 * 
	 * @param pageId
	 *            the id of the page to be retrieved
	 * @return the page found or {@code null}
	 */
	Page getPage(final String pageId);

	/**
	 * Retrieve all application {@link Page} currently registered.
	 * 
	 * @return a {@code Map} with page ids as keys.
	 */
	Map<String, Page> getPages();

	/**
	 * Return the main page of this application (marked by
	 * {@link PageDescriptor#isPrimary() <code>primary</code>} flag)
	 * 
	 * @return the primary page if available - otherwise one of the pages.
	 */
	Page getMainPage();

}
