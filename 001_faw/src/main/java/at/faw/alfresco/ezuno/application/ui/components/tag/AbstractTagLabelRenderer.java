/*
 * Base for tag renderers. render asks the subclass whether the label should show, fills a null
 * tool-tip with the label text, and then applies the visibility. Because render is final, every
 * subclass keeps this order.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

public abstract class AbstractTagLabelRenderer implements TagRenderer {

    // RENDER:

    @Override
    public final void render(JComponent taggable, JXLabel label, Object value, boolean selected, boolean focused) {
        boolean visible = doRenderVisible(taggable, label, value, selected, focused);
        // tool-tip:
        String tooltip = label.getToolTipText();
        if (tooltip == null) {
            label.setToolTipText(label.getText());
        }
        // visible:
        label.setVisible(visible);
    }

    // ABSTRACT:

    protected abstract boolean doRenderVisible(JComponent taggable, JXLabel label, Object value, boolean selected, boolean focused);

}
