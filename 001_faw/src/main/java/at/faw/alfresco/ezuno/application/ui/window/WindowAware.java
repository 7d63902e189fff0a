package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Interface to mark objects that are related to {@link Window}
 */
public interface WindowAware {

    /**
     * Set the {@link Window} the object is related to
     * 
     * @param window
     *            the window the object is related to
     */
    void setWindow(Window window);

    /**
     * @return the {@link Window} the object is related to
     */
    Window getWindow();

}
