package at.faw.alfresco.ezuno.application.ui.support;

import java.awt.Color;

/**
 * Named colors of the client (tag labels, row highlights, blocking veils) and helpers to derive
 * and compare colors.
 */
public class Colors {

	public static final Color WHITE = Color.WHITE;
	public static final Color VERY_LIGHT_GRAY = new Color(0xEBEBEB);
	public static final Color LIGHTER_GRAY = new Color(0xA8A8A8);
	public static final Color GRAY = new Color(0x808080);
	public static final Color DARK_GRAY = new Color(0x606060);
	public static final Color VERY_DARK_GRAY = new Color(0x4A4A4A);
	public static final Color GREEN = new Color(0x3C9A3C);
	public static final Color TRUE_BLUE = new Color(0x0073CF);
	public static final Color HARVEST_GOLD = new Color(0xDA9100);
	public static final Color ROYAL_BLUE = new Color(0x4169E1);

	/**
	 * Translucent veils laid over a blocked window in the light and the dark theme.
	 */
	public static final Color LIGHT_BLOCK = new Color(255, 255, 255, 160);
	public static final Color DARK_BLOCK = new Color(0, 0, 0, 120);

	private Colors() {
	}

	/**
	 * Scales each RGB component by the factor (below 1), keeping alpha: 0.95 gives a color 5%
	 * darker.
	 */
	public static Color darker(Color color, double factor) {
		return new Color(Math.max((int) (color.getRed() * factor), 0),
				Math.max((int) (color.getGreen() * factor), 0),
				Math.max((int) (color.getBlue() * factor), 0),
				color.getAlpha());
	}

	/**
	 * Divides each RGB component by the factor (below 1), keeping alpha, as {@link Color#brighter()}
	 * does with 0.7: black becomes a dark gray and components never exceed 255.
	 */
	public static Color brighter(Color color, double factor) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		int alpha = color.getAlpha();
		// Components of 0 would stay 0 when divided, so they start from the smallest step.
		int i = (int) (1.0 / (1.0 - factor));
		if (r == 0 && g == 0 && b == 0) {
			return new Color(i, i, i, alpha);
		}
		if (r > 0 && r < i) {
			r = i;
		}
		if (g > 0 && g < i) {
			g = i;
		}
		if (b > 0 && b < i) {
			b = i;
		}
		return new Color(Math.min((int) (r / factor), 255),
				Math.min((int) (g / factor), 255),
				Math.min((int) (b / factor), 255),
				alpha);
	}

	/**
	 * Returns the color as "#rrggbb", as look and feel properties take it.
	 */
	public static String convertColorToRGB(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * True when no RGB component (and, unless ignoreAlpha, the alpha) of the two colors differs by
	 * more than the tolerance; false when either color is null.
	 */
	public static boolean matches(Color color1, Color color2, int tolerance, boolean ignoreAlpha) {
		if (color1 == null || color2 == null) {
			return false;
		}
		return Math.abs(color1.getRed() - color2.getRed()) <= tolerance
				&& Math.abs(color1.getGreen() - color2.getGreen()) <= tolerance
				&& Math.abs(color1.getBlue() - color2.getBlue()) <= tolerance
				&& (ignoreAlpha || Math.abs(color1.getAlpha() - color2.getAlpha()) <= tolerance);
	}

	/**
	 * A color with the name it is offered under, for example in the marking color menu.
	 */
	public static class NamedColor {

		private Color color;
		private String name;

		public NamedColor(Color color, String name) {
			this.color = color;
			this.name = name;
		}

		public Color getColor() {
			return color;
		}

		public String getName() {
			return name;
		}
	}
}
