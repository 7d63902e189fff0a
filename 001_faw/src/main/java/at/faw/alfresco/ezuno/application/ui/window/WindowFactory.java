package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Responsible for creating application windows
 *
 */
public interface WindowFactory {

    /**
     * Creates a new instances of a window
     * 
     * @return The configured window
     */
    Window create();

}
