package at.faw.alfresco.ezuno.application.ui.components;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.OverlayLayout;

/**
 * Base view for layered content. The content is defined by using different layers within the returned control. Other
 * layers may be added if needed in child classes.
 */
public abstract class AbstractLayeredViewComponent extends BaseViewComponent {

    /**
     * Final so getLayers can always cast the control to a JLayeredPane.
     */
    @Override
    protected final JComponent createControl() {
        // create layered pane for overlay effect
        JLayeredPane layeredPane = new JLayeredPane();
        // OverlayLayout stacks every layer over the same area, so layers added later cover the
        // default layer.
        layeredPane.setLayout(new OverlayLayout(layeredPane));

        // add default content layer
        layeredPane.add(createDefaultLayer(), JLayeredPane.DEFAULT_LAYER);

        return layeredPane;
    }

    /**
     * Get the layer panes.
     * @return JLayeredPane.
     */
    protected JLayeredPane getLayers() {
        return (JLayeredPane) getControl();
    }

    /**
     * Create the default layer for this view.
     * @return JComponent.
     */
    protected abstract JComponent createDefaultLayer();

}
