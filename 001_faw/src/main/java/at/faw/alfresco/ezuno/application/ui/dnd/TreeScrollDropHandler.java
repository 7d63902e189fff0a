/*
 * Moves a JTree's visible area during a Swing drop when the pointer sits within 80 pixels of the
 * viewport's bottom or top edge, using a larger step the closer it gets.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.TransferHandler;

// scrolls the tree when dragging near the top or bottom edge of its viewport
public class TreeScrollDropHandler {

	/**
	 * Returns true only when a scroll step was requested; the tree's parent must be a JViewport,
	 * or the cast fails.
	 */
	public static boolean scrollToVisible(TransferHandler.TransferSupport support) {
		boolean scrolling = false;
		JTree tree = (JTree)support.getComponent();
		JViewport vp = (JViewport) tree.getParent();
		// Null when the pointer is outside the viewport, so no scrolling happens.
		Point vpMousePosition = vp.getMousePosition();
		Rectangle treeVisibleRectangle = tree.getVisibleRect();
		int newY;
		if (vpMousePosition != null) {
			Integer scrollBy = null;
			// Equality means the view already shows the tree's bottom, e.g. tree height 1000, y
			// 700, viewport 300.
			if (tree.getHeight() - treeVisibleRectangle.y != vp.getHeight()) {
				// Ten-pixel bands: a pointer 15 pixels above the bottom edge picks +400.
				if (vp.getHeight() - vpMousePosition.y < 10) {
					scrollBy = +500;
				} else if (vp.getHeight() - vpMousePosition.y < 20) {
					scrollBy = +400;
				} else if (vp.getHeight() - vpMousePosition.y < 30) {
					scrollBy = +300;
				} else if (vp.getHeight() - vpMousePosition.y < 40) {
					scrollBy = +200;
				} else if (vp.getHeight() - vpMousePosition.y < 50) {
					scrollBy = +100;
				} else if (vp.getHeight() - vpMousePosition.y < 60) {
					scrollBy = +50;
				} else if (vp.getHeight() - vpMousePosition.y < 70) {
					scrollBy = +25;
				} else if (vp.getHeight() - vpMousePosition.y < 80) {
					scrollBy = +10;
				}
			}
			// Upward scrolling is tried only if no downward step was chosen and the view is not
			// already at the top.
			if (scrollBy == null && treeVisibleRectangle.y != 0) {
				if (10 > vpMousePosition.y) {
					scrollBy = -500;
				} else if (20 > vpMousePosition.y) {
					scrollBy = -400;
				} else if (30 > vpMousePosition.y) {
					scrollBy = -300;
				} else if (40 > vpMousePosition.y) {
					scrollBy = -200;
				} else if (50 > vpMousePosition.y) {
					scrollBy = -100;
				} else if (60 > vpMousePosition.y) {
					scrollBy = -50;
				} else if (70 > vpMousePosition.y) {
					scrollBy = -25;
				} else if (80 > vpMousePosition.y) {
					scrollBy = -10;
				}
			}
			if (scrollBy != null) {
				newY = treeVisibleRectangle.y + scrollBy;
				Rectangle treeNewVisibleRectangle = new Rectangle(
						treeVisibleRectangle.x, newY,
						treeVisibleRectangle.width,
						treeVisibleRectangle.height);
				tree.scrollRectToVisible(treeNewVisibleRectangle);
				scrolling = true;
			}
		}
		return scrolling;
	}

}
