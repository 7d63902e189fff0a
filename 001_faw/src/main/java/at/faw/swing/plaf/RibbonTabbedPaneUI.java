/*
 * Tabbed-pane painter whose first color set and most of the second come from the look and feel's
 * list background, while the third set is fixed; it then switches off the content top border and
 * unselected tab borders.
 */
package at.faw.swing.plaf;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class RibbonTabbedPaneUI extends StyledTabbedPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new RibbonTabbedPaneUI();
    }

    public RibbonTabbedPaneUI() {
        super(
            ColorSet.create(getAreaColor()),
            ColorSet.create(
                new Color(223,223,223),
                getAreaColor(),
                getAreaColor(),
                getAreaColor()
            ),
            ColorSet.create(
                new Color(244, 244, 244),
                new Color(223, 223, 223),
                new Color(211, 211, 211),
                new Color(235, 235, 235)
            )
        );

        // These flags are set after super(...) because instance methods cannot run before it.
        this.setContentTopBorderDrawn(false);
        this.setTabBorderDrawn(false);
        this.setTabBorderSelectedDrawn(true);
    }

    /**
     * Read only while an instance is built, so a later look-and-feel change affects only painters
     * created afterwards; null if the key holds no color.
     */
    protected static Color getAreaColor() {
        return UIManager.getColor("List.background");
    }
}
