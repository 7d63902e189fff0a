/*
 * Declares what the application asks of each page: its group, visibility flags, ordering index and
 * whether it is primary.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.ViewDescriptor;

/* Interface for Pages.*/

public interface PageDescriptor extends ViewDescriptor {
	String getGroup();

	boolean isHidden();

	boolean isVisible();

	int getIndex();

	boolean isPrimary();
}
