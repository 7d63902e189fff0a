/*
 * Tree cell renderer that lets subclasses set the label content and then decorate its icon with
 * center and corner overlays. The default renderer prepares the label, and render lets the
 * subclass adjust its text and icon. The icon is then wrapped in an OverlayIcon unless it already
 * is one. Because the same label serves every cell, all five overlays are cleared before overlay
 * adds the ones for the current value.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.swing.OverlayIcon;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public abstract class OverlayIconTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);
		render(label, tree, value, sel, expanded, leaf, row, hasFocus);
		Icon icon = label.getIcon();
		if (icon != null) {
			// Wrapping happens after render, so an icon set by render is the one that gets
			// wrapped.
			if (!(icon instanceof OverlayIcon)) {
				icon = new OverlayIcon(icon);
				label.setIcon(icon);
			}
			OverlayIcon overlayIcon = (OverlayIcon) icon;
			resetOverlay(overlayIcon);
			overlay(label, overlayIcon, tree, value, sel, expanded, leaf, row, hasFocus);
		}

		// Disabled trees draw their labels disabled as well.
		label.setEnabled(tree.isEnabled());
		return label;
	}

	private final void resetOverlay(OverlayIcon icon) {
		icon.setCenterOverlay(null);
		icon.setNorthEastOverlay(null);
		icon.setNorthWestOverlay(null);
		icon.setSouthEastOverlay(null);
		icon.setSouthWestOverlay(null);
	}

	/**
	 * Runs the full rendering and returns the resulting icon, overlays included, without painting
	 * anything.
	 */
	public Icon getTreeCellRendererIcon(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		JLabel label = (JLabel) this.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);
		return label.getIcon();
	}

	abstract protected void render(JLabel label, JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus);

	abstract protected void overlay(JLabel label, OverlayIcon icon, JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);
}
