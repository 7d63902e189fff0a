package at.faw.alfresco.ezuno.application.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A {@link FlowLayout} whose preferred size follows the rows it wraps into: components that do not
 * fit the container's width go to a new row, and the preferred height covers all rows. A plain
 * FlowLayout also wraps when laying out, but asks for a single row, so the wrapped rows get cut
 * off.
 */
public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Preferred size last reported, to notice when a new width changes the rows.
	 */
	private transient Dimension lastPreferredSize;

	public WrapLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		Dimension size = layoutSize(target, true);
		lastPreferredSize = size;
		return new Dimension(size);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	@Override
	public void layoutContainer(Container target) {
		Dimension size = layoutSize(target, true);
		// A new width that changes the number of rows changes the preferred size the parent last
		// saw, so the parent lays out again and gives this container the height of its rows.
		if (!size.equals(lastPreferredSize) && target instanceof JComponent) {
			lastPreferredSize = size;
			((JComponent) target).revalidate();
		}
		super.layoutContainer(target);
	}

	/**
	 * Fills rows up to the container's width; a container not laid out yet takes the width of the
	 * nearest sized ancestor, and without any all components go into one row.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container sized = target;
			while (sized.getSize().width == 0 && sized.getParent() != null) {
				sized = sized.getParent();
			}
			int targetWidth = sized.getSize().width;
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}
			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component component = target.getComponent(i);
				if (!component.isVisible()) {
					continue;
				}
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// The same rule as FlowLayout's: a component goes to a new row when it does not fit
				// (the gap before it not counted), and a component wider than a row gets its own.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0) {
					rowWidth += hgap;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);

			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0) {
			dim.height += getVgap();
		}
		dim.height += rowHeight;
	}
}
