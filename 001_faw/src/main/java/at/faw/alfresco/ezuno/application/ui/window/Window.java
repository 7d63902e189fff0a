/*
 * Contract for a top-level window component: it exposes its AWT window as the control, can be
 * shown, hidden or closed, and navigates among the pages in its page registry by id, with optional
 * input.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.PageRegistry;
import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.pages.Page;

public interface Window extends ViewComponent {

	public static final String PROP_WINDOW = "window";

	@Override public java.awt.Window getControl();

	public void show();

	public void hide();

	public void close();

	public boolean isHidden();

	public PageRegistry getPageRegistry();

	public void showPage();

	public void showPage(String pageId);

	public void showPage(String pageId, Object input);

	public Page getCurrentPage();

	public boolean isCurrentPage(String pageId);
}
