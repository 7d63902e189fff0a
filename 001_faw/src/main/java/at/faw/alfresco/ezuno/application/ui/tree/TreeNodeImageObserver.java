/*
 * ImageObserver that repaints the row of one tree node when an image drawn for it changes, such as
 * the frames of an animated icon. imageUpdate first asks isEnabled, then doImageUpdate repaints
 * and tells whether more updates are wanted. A false answer unregisters the tree and node, so the
 * observer stays off from then on.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.springframework.util.Assert;

public class TreeNodeImageObserver implements ImageObserver {

	private JTree tree;
	private TreeNode node;

	public TreeNodeImageObserver(JTree tree, TreeNode node) {
		register(tree, node);
	}

	protected TreeNode getNode() {
		return node;
	}

	protected JTree getTree() {
		return tree;
	}

	protected void register(JTree tree, TreeNode node) {
		this.tree = tree;
		this.node = node;

		// repaint casts the model to DefaultTreeModel to find the node's path, so other models are
		// rejected here.
		Assert.isInstanceOf(DefaultTreeModel.class, tree.getModel(),
				"Only instances of DefaultTreeModel are supported");
	}

	protected boolean isEnabled() {
		if (tree == null || node == null) {
			return false;
		} else {
			return true;
		}
	}

	protected void unregister() {
		tree = null;
		node = null;
	}

	@Override
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {

		if (!isEnabled()) {
			return false;
		}

		if (doImageUpdate(img, flags, x, y, w, h)) {
			return true;
		} else {
			unregister();
			return false;
		}
	}

	protected boolean doImageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if ((flags & (FRAMEBITS | ALLBITS)) != 0) {
			repaint(img);
		}
		// ABORT or ALLBITS returns false, since the image has failed or is complete.
		return (flags & (ABORT | ALLBITS)) == 0;
	}

	protected void repaint(Image image) {
		DefaultTreeModel model = (DefaultTreeModel) getTree().getModel();
		TreePath path = new TreePath(model.getPathToRoot(getNode()));
		Rectangle rect = getTree().getPathBounds(path);
		// getPathBounds is null when the row isn't shown, and then nothing is repainted.
		if (rect != null) {
			getTree().repaint(rect);
		}
	}
}
