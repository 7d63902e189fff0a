package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Registry keeping track of the available windows in the application
 *
 */
public interface WindowRegistry {

    /**
     * Returns the main window
     * 
     * @return the main window of the application
     */
    Window getMainWindow();

    /**
     * @return the current active window of the application
     */
    Window getActiveWindow();

    /**
     * Returns the available windows
     * 
     * @return an array of all open windows
     */
    Window[] getWindows();

    /**
     * @return true if the application has open windows
     */
    boolean hasWindows();

    /**
     * @return the number of available windows
     */
    int getSize();

    /**
     * @return true if the application window support spawning of multiple windows
     */
    boolean canCreate();

    /**
     * Create a new application window
     * 
     * @return the new created window
     */
    Window create();

    /**
     * Close a window if it is available
     * 
     * @param window
     *            window to close
     */
    void close(Window window);

    /**
     * Close all available windows
     */
    void closeAll();

}
