/*
 * Windows variant of BaseWindow that builds the menu only with native FlatLaf window decorations
 * and pads the search component with 10 pixels above and to the right.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import com.formdev.flatlaf.FlatLaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class WindowsWindow extends BaseWindow {

    @Override
    protected void buildMenu(JFrame frame) {
        // only build menu when using native window decorations
        if (FlatLaf.isUseNativeWindowDecorations()) {
            super.buildMenu(frame);
        }
    }

    @Override
    protected JComponent createSearchComponent() {
        JComponent control = super.createSearchComponent();
        control.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 10));
        return control;
    }

}
