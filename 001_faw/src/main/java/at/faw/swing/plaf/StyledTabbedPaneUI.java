package at.faw.swing.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI that fills each tab with a two-part gradient: the upper half runs between the
 * top colors of a ColorSet, the lower half between its bottom colors. There is one set for plain
 * tabs, one for the selected tab and one for the tab under the mouse. The top edge of the content
 * border and the borders of plain and of selected tabs can each be turned off.
 */
public class StyledTabbedPaneUI extends BasicTabbedPaneUI {

    private final ColorSet tabColors;
    private final ColorSet selectedColors;
    private final ColorSet rolloverColors;

    private boolean contentTopBorderDrawn = true;
    private boolean tabBorderDrawn = true;
    private boolean tabBorderSelectedDrawn = true;

    public StyledTabbedPaneUI(ColorSet tabColors, ColorSet selectedColors, ColorSet rolloverColors) {
        this.tabColors = tabColors;
        this.selectedColors = selectedColors;
        this.rolloverColors = rolloverColors;
    }

    public void setContentTopBorderDrawn(boolean contentTopBorderDrawn) {
        this.contentTopBorderDrawn = contentTopBorderDrawn;
    }

    public void setTabBorderDrawn(boolean tabBorderDrawn) {
        this.tabBorderDrawn = tabBorderDrawn;
    }

    public void setTabBorderSelectedDrawn(boolean tabBorderSelectedDrawn) {
        this.tabBorderSelectedDrawn = tabBorderSelectedDrawn;
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        ColorSet colors = isSelected ? selectedColors : (tabIndex == getRolloverTab() ? rolloverColors : tabColors);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            int half = h / 2;
            fill(g2, x, y, w, half, colors.getTopGradColor1(), colors.getTopGradColor2());
            fill(g2, x, y + half, w, h - half, colors.getBottomGradColor1(), colors.getBottomGradColor2());
        } finally {
            g2.dispose();
        }
    }

    /**
     * A null color falls back to the other one of the pair; with both null nothing is painted.
     */
    private static void fill(Graphics2D g2, int x, int y, int w, int h, Color from, Color to) {
        if (h <= 0 || (from == null && to == null)) {
            return;
        }
        Color start = (from != null) ? from : to;
        Color end = (to != null) ? to : from;
        Paint paint = new GradientPaint(x, y, start, x, y + h, end);
        g2.setPaint(paint);
        g2.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        if (isSelected ? tabBorderSelectedDrawn : tabBorderDrawn) {
            super.paintTabBorder(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
        }
    }

    @Override
    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w,
            int h) {
        if (contentTopBorderDrawn) {
            super.paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        }
    }
}
