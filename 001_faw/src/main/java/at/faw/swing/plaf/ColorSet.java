/*
 * Mutable holder of four colors, named as the two ends of a top gradient and of a bottom gradient.
 * Static create methods mirror the two constructors, so callers can build sets inline in an
 * argument list.
 */
package at.faw.swing.plaf;

import java.awt.Color;

public class ColorSet {
    private Color topGradColor1;
    private Color topGradColor2;
    private Color bottomGradColor1;
    private Color bottomGradColor2;

    /**
     * Single-color form: all four slots hold the same color.
     */
    public static ColorSet create(Color color) {
        return new ColorSet(color);
    }

    public static ColorSet create(Color topGradColor1, Color topGradColor2, Color bottomGradColor1, Color bottomGradColor2) {
        return new ColorSet(topGradColor1, topGradColor2, bottomGradColor1, bottomGradColor2);
    }

    /**
     * Delegates to the four-color constructor with the one color repeated, so every getter returns
     * it until a setter replaces a slot.
     */
    public ColorSet(Color color) {
        this(color, color, color, color);
    }

    /**
     * Colors are stored as given with no null checks; a null reaches whoever reads that slot.
     */
    public ColorSet(Color topGradColor1, Color topGradColor2, Color bottomGradColor1, Color bottomGradColor2) {
        this.topGradColor1 = topGradColor1;
        this.topGradColor2 = topGradColor2;
        this.bottomGradColor1 = bottomGradColor1;
        this.bottomGradColor2 = bottomGradColor2;
    }

    public Color getTopGradColor1() {
        return topGradColor1;
    }

    /**
     * Setters change this instance in place, so any holder of the same reference sees the new
     * color on its next read.
     */
    public void setTopGradColor1(Color topGradColor1) {
        this.topGradColor1 = topGradColor1;
    }

    public Color getTopGradColor2() {
        return topGradColor2;
    }

    public void setTopGradColor2(Color topGradColor2) {
        this.topGradColor2 = topGradColor2;
    }

    public Color getBottomGradColor1() {
        return bottomGradColor1;
    }

    public void setBottomGradColor1(Color bottomGradColor1) {
        this.bottomGradColor1 = bottomGradColor1;
    }

    public Color getBottomGradColor2() {
        return bottomGradColor2;
    }

    public void setBottomGradColor2(Color bottomGradColor2) {
        this.bottomGradColor2 = bottomGradColor2;
    }
}
