package at.faw.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Base icon with up to five smaller icons painted over it: one in each corner and one in the
 * centre. The size is that of the base icon; overlays larger than it are clipped to it. A null
 * overlay is not painted.
 */
public class OverlayIcon implements Icon {

	private final Icon icon;

	private Icon centerOverlay;
	private Icon northEastOverlay;
	private Icon northWestOverlay;
	private Icon southEastOverlay;
	private Icon southWestOverlay;

	public OverlayIcon(Icon icon) {
		this.icon = icon;
	}

	public void setCenterOverlay(Icon centerOverlay) {
		this.centerOverlay = centerOverlay;
	}

	public void setNorthEastOverlay(Icon northEastOverlay) {
		this.northEastOverlay = northEastOverlay;
	}

	public void setNorthWestOverlay(Icon northWestOverlay) {
		this.northWestOverlay = northWestOverlay;
	}

	public void setSouthEastOverlay(Icon southEastOverlay) {
		this.southEastOverlay = southEastOverlay;
	}

	public void setSouthWestOverlay(Icon southWestOverlay) {
		this.southWestOverlay = southWestOverlay;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		int width = getIconWidth();
		int height = getIconHeight();
		Graphics clipped = g.create();
		try {
			clipped.clipRect(x, y, width, height);
			if (centerOverlay != null) {
				centerOverlay.paintIcon(c, clipped, x + (width - centerOverlay.getIconWidth()) / 2,
						y + (height - centerOverlay.getIconHeight()) / 2);
			}
			if (northWestOverlay != null) {
				northWestOverlay.paintIcon(c, clipped, x, y);
			}
			if (northEastOverlay != null) {
				northEastOverlay.paintIcon(c, clipped, x + width - northEastOverlay.getIconWidth(), y);
			}
			if (southWestOverlay != null) {
				southWestOverlay.paintIcon(c, clipped, x, y + height - southWestOverlay.getIconHeight());
			}
			if (southEastOverlay != null) {
				southEastOverlay.paintIcon(c, clipped, x + width - southEastOverlay.getIconWidth(),
						y + height - southEastOverlay.getIconHeight());
			}
		} finally {
			clipped.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
