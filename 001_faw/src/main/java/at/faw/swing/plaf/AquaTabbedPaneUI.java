/*
 * Configures the superclass tabbed-pane painter with three fixed four-color sets; createUI is the
 * static factory Swing's UIManager looks up to get a UI per component.
 */
package at.faw.swing.plaf;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class AquaTabbedPaneUI extends StyledTabbedPaneUI {
    /**
     * Returns a new instance on every call and ignores the component, so tabbed panes never share
     * one UI object.
     */
    public static ComponentUI createUI(JComponent c) {
        return new AquaTabbedPaneUI();
    }

    public AquaTabbedPaneUI() {
        // Each set lists its colors in ColorSet's top-1, top-2, bottom-1, bottom-2 order.
        super(
            ColorSet.create(
                new Color(253,253,253),
                new Color(237,237,237),
                new Color(222,222,222),
                new Color(255,255,255)
            ),
            ColorSet.create(
                new Color(233, 237, 248),
                new Color(158, 199, 240),
                new Color(112, 173, 239),
                new Color(183, 244, 253)
            ),
            ColorSet.create(
               new Color(244, 244, 244),
               new Color(223, 223, 223),
               new Color(211, 211, 211),
               new Color(235, 235, 235)
            )
        );
    }
}
