package at.faw.alfresco.ezuno.application.ui.components.tag;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

/**
 * Called for each rendered value to set a tag label's text, tool-tip and visibility. taggable may
 * be null when the TagControl was built without one.
 */
public interface TagRenderer {

    /**
     * Render the component with the given parameters.
     *
     * @param label    component to configure
     * @param value    selected rows value
     * @param selected is the currently selected (true) or not (false)
     * @param focused  has the current focus (true) or not (false)
     */
    void render(JComponent taggable, JXLabel label, Object value, boolean selected, boolean focused);

}
