package at.faw.application;

import java.awt.Component;

/**
 * Supplies an AWT component; the contract creates one on each call.
 */
public interface ComponentProvider {
    /**
     * Creates a component and returns it.
     *
     * @return A component.
     */
    Component getComponent();
}
