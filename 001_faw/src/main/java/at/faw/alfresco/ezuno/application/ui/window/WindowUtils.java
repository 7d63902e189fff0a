package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.swing.XWindowBlocker;

import java.util.Objects;

/**
 * Utility class for operations on {@link Window}s
 *
 */
public class WindowUtils {

    /**
     * Only static helpers; not instantiable.
     */
    private WindowUtils() {
    }

    /**
     * Temporarily blocks all application windows.
     * 
     * @param registry
     *            window registry
     */
    public static void blockAll(WindowRegistry registry) {
        for (Window window : registry.getWindows()) {
            // Blocks only the windows present at this moment. Windows opened later are not
            // blocked.
            XWindowBlocker.block(window.getControl());
        }
    }

    /**
     * Removes the modal state from all blocked application windows.
     * 
     * @param registry
     *            window registry
     */
    public static void unblockAll(WindowRegistry registry) {
        for (Window window : registry.getWindows()) {
            // Works on a new snapshot, so only windows still registered now are unblocked.
            XWindowBlocker.unblock(window.getControl());
        }
    }

    /**
     * Checks if the {@link Window}s on two {@link ViewComponent}s are equal.
     * 
     * @param component1
     *            {@link ViewComponent} 1
     * @param component2
     *            {@link ViewComponent} 2
     * @return true if the {@link Window}s on both {@link ViewComponent}s are equal
     */
    public static boolean equalWindow(ViewComponent component1, ViewComponent component2) {
        // Same reference, including both null, counts as equal.
        if (component1 == component2) {
            return true;
        } else if (component1 == null || component2 == null) {
            return false;
        }

        // Objects.equals treats two components that both have no window as being on the same
        // window.
        return Objects.equals(component1.getWindow(), component2.getWindow());
    }

    /**
     * Checks if the supplied {@link ViewComponent} is located on the active application {@link Window}
     * 
     * @param component
     *            a view component
     * @return true if the view component is located on the active application window
     */
    public static boolean isActiveWindow(ViewComponent component) {
        if (component == null) {
            return false;
        }

        // The component's window is passed to equals, so a component whose window is null is not
        // on the active window.
        Window activeWindow = BaseApplication.getInstance().getActiveWindow();
        return activeWindow.equals(component.getWindow());
    }

}
