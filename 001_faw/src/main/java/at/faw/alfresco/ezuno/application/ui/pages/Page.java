/*
 * Contract for a page shown by the window: a descriptor, an optional toolbar, an input, and show
 * and hide notifications that listeners can observe.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.window.WindowAware;
import at.faw.alfresco.ezuno.model.remote.search.SearchContextAware;

import javax.swing.JComponent;

public interface Page extends ViewComponent, WindowAware, SearchContextAware {

	PageDescriptor getPageDescriptor();

	JComponent getPageToolBar();

	void aboutToShow();

	void aboutToHide();

	void setPageInput(Object input);

	void addPageListener(PageListener listener);

	void removePageListener(PageListener listener);

	/**
	 * Callback notified with the page on each show and hide.
	 */
	interface PageListener {
		void aboutToShow(Page page);
		void aboutToHide(Page page);
	}

}
