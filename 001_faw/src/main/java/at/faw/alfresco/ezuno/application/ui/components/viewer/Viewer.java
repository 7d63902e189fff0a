package at.faw.alfresco.ezuno.application.ui.components.viewer;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;

import java.util.Map;

import javax.activation.DataSource;

/**
 * Interface to support preview for a document.
 */
public interface Viewer extends ViewComponent {
	/**
	 * constant name for the ElementReference of the document.
	 */
	public static final String PARAM_REFERENCE = "REFERENCE";
	/**
	 * constant name for the optional page of the document to show.
	 */
	public static final String PARAM_PAGE = "PAGE";
	/**
	 * Flag: show finish button?
	 */
	public static final String PARAM_FINISH = "FINISH";
	/**
	 * Flag: shows whether the viewer can switch between minimal and maximal view.
	 */
	public static final String PARAM_RESIZE = "RESIZE";
	/**
	 * Flag: shows whether the viewer can be maximized.
	 */
	public static final String PARAM_MAXIMIZE = "MAXIMIZE";
	/**
	 * Flag: shows whether the viewer can be minimized.
	 */
	public static final String PARAM_MINIMIZE = "MINIMIZE";
	/**
	 * Flag: shows whether the viewer can be restored.
	 */
	public static final String PARAM_RESTORE = "RESTORE";
	/**
	 * Flag: shows, whether a link button is shown that copies a hyperlink to the document to the clipboard.
	 */
	public static final String PARAM_LINK = "LINK";
	/**
	 * Flag: shows, whether a locate button is shown that shows the location of the document within the repository.
	 */
	public static final String PARAM_LOCATE = "LOCATE";
	
	/**
	 * Setter for configuration
	 * @param configuration
	 */
	void setConfiguration(ViewerConfiguration configuration);
	/**
	 * Gets, whether viewer supports the given document / file type
	 * @param source
	 * @return <code>true</code> if the source is supported.
	 */
	boolean isSupported(DataSource source);
	/**
	 * Opens the source without parameters.
	 * @param source
	 */
	void open(DataSource source);
	/**
	 * Open with parameters (see above)
	 * @param source
	 * @param parameters
	 */
	void open(DataSource source, Map<String, Object> parameters);
	/**
	 * Gets a parameter of the viewer in the desired class
	 * @param clazz
	 * @param name
	 * @return parameter from map
	 */
	<T> T getParameter(Class<T> clazz, String name);
	/**
	 * Stops a view of an active source
	 * @param source
	 */
	void close(DataSource source);
	/**
	 * Closes all views of the viewer component.
	 */
	void closeAll();
	/**
	 * Shows whether the viewer has a selection to return
	 * @return <code>true</code> if viewer has a selection.
	 */
	boolean hasSelection();
	/**
	 * Returns a selection (if available)
	 * @return selection within the viewer.
	 */
	Selection getSelection();
	/**
	 * Adds a viewer listener.
	 */
	void addListener(ViewerListener listener);
	/**
	 * Removes a viewer listener.
	 */
	void removeListener(ViewerListener listener);
}
