package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Mac implementation of a window that is using {@link BaseWindow}
 * 
 */
public class MacWindow extends BaseWindow {

	/**
	 * Public no-argument constructor; all behaviour comes from BaseWindow.
	 */
	public MacWindow() {
		super();
	}
}
