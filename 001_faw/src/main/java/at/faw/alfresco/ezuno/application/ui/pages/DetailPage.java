/*
 * Page view that reports whether it has unsaved changes.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;

public interface DetailPage extends ViewComponent
{
	
	public boolean isDirty();
	
}
