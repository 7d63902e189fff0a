/*
 * Component that pages can be added to and removed from.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;

public interface PageContainer extends ViewComponent {

	void addPage(Page page);

	void removePage(Page page);

}
