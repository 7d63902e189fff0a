package at.faw.alfresco.ezuno.application.ui.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class WrapLayoutTest {

    @Test
    void preferredHeightCoversTheWrappedRows() {
        JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEADING));
        for (int i = 0; i < 3; i++) {
            JPanel button = new JPanel();
            button.setPreferredSize(new Dimension(40, 20));
            panel.add(button);
        }
        // Unsized, all buttons share one row: 3 * 40 + 2 gaps + 2 outer gaps, 20 + 2 gaps.
        assertEquals(new Dimension(140, 30), panel.getPreferredSize());
        // 100 pixels wide, two buttons fit a row and the third wraps.
        panel.setSize(100, 30);
        assertEquals(55, panel.getPreferredSize().height);
    }
}
