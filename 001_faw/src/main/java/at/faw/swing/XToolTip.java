/*
 * A tooltip whose preferred size is clipped to a maximum width and height.
 */
package at.faw.swing;

import java.awt.Dimension;

import javax.swing.JToolTip;

public class XToolTip extends JToolTip {
	private static final long serialVersionUID = 1L;

	private int width;
	private int height = -1;

	public XToolTip(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// A limit of zero or less turns off clipping on that axis; for example, 800x120 with
		// limits of 600x300 becomes 600x120.
		if ((width > 0) && (d.width > width)) {
			d.width = width;
		}
		if ((height > 0) && (d.height > height)) {
			d.height = height;
		}

		return d;
	}

}
