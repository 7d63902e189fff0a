/*
 * Draws a horizontal row of overlapping rounded marking squares, centered vertically in the
 * painted area. Callers set the markings list, an optional primary marking and a border color, and
 * doPaint reads these on each paint. Shapes come from calculateShape, and doPaintMarking fills and
 * outlines each one.
 */
package at.faw.alfresco.ezuno.application.ui.painter;

import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.model.remote.Marking;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import org.jdesktop.swingx.painter.AbstractPainter;

public class MarkingsPainter extends AbstractPainter<Object> {

    private List<Marking> markings;
    private Marking primary;
    /**
     * Edge length of each marking square; it also sets the horizontal step, which is half of it.
     */
    private int size;
    private Color borderColor;

    public MarkingsPainter(int size) {
        this(size, Color.WHITE);
    }

    public MarkingsPainter(int size, Color borderColor) {
        this.size = size;
        this.borderColor = borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public void setPrimary(Marking primary) {
        this.primary = primary;
    }

    public void setMarkings(List<Marking> markings) {
        this.markings = markings;
    }

    @Override
    protected void doPaint(Graphics2D g, Object object, int width, int height) {
        if (markings != null) {
            int x = 0;
            // Centers the squares vertically; a height of 20 and a size of 12 give y = 4.
            int y = (height - size) / 2;
            Color borderColor = this.borderColor;
            // fall back to the markings' own border colors if the common border is too close to the primary color
            if (primary != null && borderColor != null && Colors.matches(borderColor, primary.getColor(), 5, true)) {
                borderColor = null;
            }
            // Each square starts size / 2 further right, so with size 12 three markings sit at x
            // 0, 6 and 12 and span 24 pixels. The loop draws every marking and does not stop at
            // the width.
            for (Marking marking : markings) {

                doPaintMarking(g,
                        marking,
                        calculateShape(x, y, size, size),
                        borderColor == null ? marking.getBorderColor() : borderColor);

                // markings overlap by half their size
                x += (size / 2);
            }
        }
    }

    protected void doPaintMarking(Graphics2D g, Marking marking, RoundRectangle2D shape, Color borderColor) {
        g.setPaint(marking.getColor());
        g.fill(shape);

        g.setPaint(borderColor);
        g.setStroke(new BasicStroke(1));

        // The outline is one pixel narrower and shorter than the filled shape, so the right and
        // bottom edges of the 1-pixel stroke fall on the filled area.
        g.draw(new RoundRectangle2D.Double(
                shape.getX(),
                shape.getY(),
                shape.getWidth() - 1,
                shape.getHeight() - 1,
                shape.getArcWidth(),
                shape.getArcHeight()));
    }

    protected RoundRectangle2D calculateShape(int x, int y, int width, int height) {
        // Corner arcs are 2 less than the size, which gives nearly circular squares; size 12
        // yields arcs of 10.
        return new RoundRectangle2D.Double(x, y, width, height, width - 2, height - 2);
    }
}
