/*
 * Builds a rounded square painter from a marking's fill and border colors and wraps it in
 * fixed-size icons. The icon factories create the painter at the marking size and place it inside
 * a larger square icon, for example a 12-pixel marking in a 16-pixel icon.
 */
package at.faw.alfresco.ezuno.application.ui.painter;

import at.faw.alfresco.ezuno.model.remote.Marking;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;

import org.jdesktop.swingx.icon.PainterIcon;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * A rounded rectangle painter filled with the marking's color and outlined with the marking's border color.
 */
public class MarkingPainter extends RectanglePainter {

    public MarkingPainter(Marking marking, int size) {
        this(0, 0, 0, 0, marking, size);
    }

    public MarkingPainter(int top, int left, int bottom, int right, Marking marking, int size) {
        // Width and height both equal size and the corner arcs are size - 2, so 12 gives a 12×12
        // square with 10-pixel arcs and a 1-pixel border.
        super(new Insets(top, left, bottom, right),
              size, size,
              size - 2, size - 2,
              true,
              marking.getColor(),
              1F,
              marking.getBorderColor());
    }

    public static Icon createIcon(Color color) {
        return createIcon(new Marking("", "", color));
    }

    public static Icon createIcon(Marking marking) {
        return createIcon(marking, 16, 12);
    }

    public static Icon createIcon(Marking marking, int size, int markingSize) {
        MarkingPainter painter = new MarkingPainter(marking, markingSize);

        // With filling disabled, the painter keeps its marking size instead of stretching over the
        // whole icon area.
        painter.setFillHorizontal(false);
        painter.setFillVertical(false);

        PainterIcon icon = new PainterIcon(new Dimension(size, size));
        icon.setPainter(painter);
        return icon;
    }
}
