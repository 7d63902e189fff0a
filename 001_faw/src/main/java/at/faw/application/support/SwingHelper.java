package at.faw.application.support;

import java.awt.Component;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Small helpers for Swing component trees.
 */
public final class SwingHelper {

    private SwingHelper() {
    }

    /**
     * Finds the nearest root pane container (frame, dialog, applet, internal frame) of a
     * component, the component itself included.
     *
     * @param root the component to start from, may be null
     * @return the root pane container or null if there is none
     */
    public static RootPaneContainer findRootPaneContainer(Component root) {
        if (root instanceof RootPaneContainer) {
            return (RootPaneContainer) root;
        }
        return root == null ? null
                : (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, root);
    }
}
