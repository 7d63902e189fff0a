/*
 * A SwingX tree whose tooltips, label text and editability can each come from a pluggable
 * callback, falling back to JXTree when that callback is unset. It also holds a pinned path for
 * callers. It scrolls a path into view from the left edge rather than from the node's indentation.
 */
package at.faw.swing;

import at.faw.swing.model.Feature;
import at.faw.swing.model.Value;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTree;

public class XTree extends JXTree {
    private static final long serialVersionUID = 1L;

	private transient Value<TreePath, String> toolTipValue;
	private transient Value<TreePath, String> labelValue;
	private transient Feature<TreePathExt> pathEditableFeature;
	private TreePath pinnedPath;

	public XTree(TreeModel newModel) {
		super(newModel);
	}

	public XTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	public XTree(TreeNode root) {
		super(root);
	}

	public void setPinnedPath(TreePath pinnedPath) {
		this.pinnedPath = pinnedPath;
	}

	public TreePath getPinnedPath() {
		return pinnedPath;
	}

	public void setToolTipValue(Value<TreePath, String> toolTipValue) {
		this.toolTipValue = toolTipValue;
	}

	public void setLabelValue(Value<TreePath, String> labelValue) {
		this.labelValue = labelValue;
	}

	public void setPathEditableFeature(Feature<TreePathExt> pathEditableFeature) {
		this.pathEditableFeature = pathEditableFeature;
	}

	@Override
	public boolean isPathEditable(TreePath path) {
		// The feature receives the default answer wrapped in a TreePathExt, so it can keep or
		// override it; its result is final.
		if (pathEditableFeature != null) {
			boolean editable = super.isPathEditable(path);
			return pathEditableFeature.isEnabled(new TreePathExt(path, editable));
		} else {
			return super.isPathEditable(path);
		}
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		if ((toolTipValue != null) && (event != null)) {
			Point p = event.getPoint();
			int selRow = getRowForLocation(p.x, p.y);
			// Unlike XList, a null from the Value is returned as it is instead of falling back to
			// the default tooltip.
			if (selRow != -1) {
				TreePath path = getPathForRow(selRow);
				if (path != null) {
					return toolTipValue.getValue(path);
				}
			}
		}
		return super.getToolTipText(event);
	}

	@Override
	public String getStringAt(final TreePath path) {
		// When set, labelValue replaces the text JXTree reports for the path.
		if (labelValue != null && path != null) {
			return labelValue.getValue(path);
		} else {
			return super.getStringAt(path);
		}
	}

    /**
     * TreePath that carries the default editable flag to the feature; equality and hashing ignore
     * the flag, so it compares like the plain path.
     */
    public static class TreePathExt extends TreePath {
        private static final long serialVersionUID = 1L;

		boolean editable;

		public TreePathExt(TreePath path, boolean editable) {
			super(path.getPath());
			this.editable = editable;
		}

		public boolean isEditable() {
			return editable;
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

	@Override
	public void scrollPathToVisible(final TreePath path) {
		if (path != null) {
			makeVisible(path);
			Rectangle bounds = getPathBounds(path);
			if (bounds != null) {
				// Setting x to 0 makes the scroll target start at the left edge, so the view does
				// not shift right to a deep node's indentation.
				bounds.x = 0;
				scrollRectToVisible(bounds);
				// Tells assistive technology about the changed view, but only once an accessible
				// context has been created.
				if (accessibleContext != null) {
					((JTree.AccessibleJTree) accessibleContext).fireVisibleDataPropertyChange();
				}
			}
		}
	}
}
