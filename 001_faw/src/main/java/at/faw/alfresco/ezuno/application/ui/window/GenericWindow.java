package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Generic implementation of a window that is using {@link BaseWindow}
 * 
 */
public class GenericWindow extends BaseWindow {

	/**
	 * Public no-argument constructor; all behaviour comes from BaseWindow.
	 */
	public GenericWindow() {
		super();
	}
}
