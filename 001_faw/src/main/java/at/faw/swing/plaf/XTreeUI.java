/*
 * installUI lets the wrapped UI install itself, then adds a selection listener that repaints
 * changed rows across the whole width; uninstallUI undoes this in reverse order. paint first fills
 * the selection color behind every selected row that meets the clip, then lets the wrapped UI draw
 * lines, icons and labels on top. getPathBounds widens the wrapped UI's bounds, while row lookup,
 * sizes, accessibility and editing are forwarded unchanged.
 */
package at.faw.swing.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreePath;

/**
 * Wraps the tree UI of the look and feel and makes rows span the tree's full width: a selected
 * row is highlighted from edge to edge, and the bounds of a row reach the right edge, so a click
 * anywhere in the row hits it. Everything else is done by the wrapped UI.
 */
public class XTreeUI extends TreeUI {

    /**
     * The look and feel's tree UI; every call not handled here goes to it, so it must not be null.
     */
    private final TreeUI delegate;

    public XTreeUI(TreeUI delegate) {
        this.delegate = delegate;
    }

    /**
     * The wrapped UI repaints only the label of a row whose selection changed; this listener
     * repaints the whole row.
     */
    private final TreeSelectionListener selectionListener = new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // The listener is added only to the tree in installUI, so the source is always a
            // JTree.
            JTree tree = (JTree) e.getSource();
            // The paths hold both newly selected and deselected rows, so an old highlight is wiped
            // as well as a new one drawn.
            for (TreePath path : e.getPaths()) {
                Rectangle bounds = getPathBounds(tree, path);
                // Null for a path that is not shown, such as a child of a collapsed node; there is
                // nothing to repaint.
                if (bounds != null) {
                    tree.repaint(0, bounds.y, tree.getWidth(), bounds.height);
                }
            }
        }
    };

    @Override
    public void installUI(JComponent c) {
        delegate.installUI(c);
        ((JTree) c).addTreeSelectionListener(selectionListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        ((JTree) c).removeTreeSelectionListener(selectionListener);
        delegate.uninstallUI(c);
    }

    @Override
    public void update(Graphics g, JComponent c) {
        // A tree that is not opaque gets no fill, so its parent shows through behind the rows.
        if (c.isOpaque()) {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        // Calls this class's paint, not the wrapped one, so the full-width highlight is drawn.
        paint(g, c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JTree tree = (JTree) c;
        // Null when nothing is selected.
        int[] rows = tree.getSelectionRows();
        // Without this color only the wrapped UI's label highlight appears.
        Color color = UIManager.getColor("Tree.selectionBackground");
        if (rows != null && color != null) {
            Rectangle clip = g.getClipBounds();
            g.setColor(color);
            for (int row : rows) {
                // Only y and height of the wrapped bounds are used; the fill always runs from 0 to
                // the tree's width.
                Rectangle bounds = delegate.getPathBounds(tree, delegate.getPathForRow(tree, row));
                // Rows outside the repaint area are skipped: with a clip from y 100 to 150, a row
                // at y 200 is not filled.
                if (bounds != null && (clip == null || clip.intersects(0, bounds.y, c.getWidth(), bounds.height))) {
                    g.fillRect(0, bounds.y, c.getWidth(), bounds.height);
                }
            }
        }
        // Painted last so the tree's lines, icons and labels sit over the highlight.
        delegate.paint(g, c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        return delegate.getPreferredSize(c);
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        return delegate.getMinimumSize(c);
    }

    @Override
    public Dimension getMaximumSize(JComponent c) {
        return delegate.getMaximumSize(c);
    }

    @Override
    public int getBaseline(JComponent c, int width, int height) {
        return delegate.getBaseline(c, width, height);
    }

    @Override
    public int getAccessibleChildrenCount(JComponent c) {
        return delegate.getAccessibleChildrenCount(c);
    }

    @Override
    public Accessible getAccessibleChild(JComponent c, int i) {
        return delegate.getAccessibleChild(c, i);
    }

    /**
     * The bounds of the wrapped UI, widened to the right edge of the tree.
     */
    @Override
    public Rectangle getPathBounds(JTree tree, TreePath path) {
        Rectangle bounds = delegate.getPathBounds(tree, path);
        if (bounds != null) {
            // Example: x 40, width 60, tree width 300 gives width 260; a tree narrower than the
            // row keeps width 60.
            bounds.width = Math.max(bounds.width, tree.getWidth() - bounds.x);
        }
        return bounds;
    }

    @Override
    public TreePath getPathForRow(JTree tree, int row) {
        return delegate.getPathForRow(tree, row);
    }

    @Override
    public int getRowForPath(JTree tree, TreePath path) {
        return delegate.getRowForPath(tree, path);
    }

    @Override
    public int getRowCount(JTree tree) {
        return delegate.getRowCount(tree);
    }

    @Override
    public TreePath getClosestPathForLocation(JTree tree, int x, int y) {
        return delegate.getClosestPathForLocation(tree, x, y);
    }

    @Override
    public boolean isEditing(JTree tree) {
        return delegate.isEditing(tree);
    }

    @Override
    public boolean stopEditing(JTree tree) {
        return delegate.stopEditing(tree);
    }

    @Override
    public void cancelEditing(JTree tree) {
        delegate.cancelEditing(tree);
    }

    @Override
    public void startEditingAtPath(JTree tree, TreePath path) {
        delegate.startEditingAtPath(tree, path);
    }

    @Override
    public TreePath getEditingPath(JTree tree) {
        return delegate.getEditingPath(tree);
    }
}
