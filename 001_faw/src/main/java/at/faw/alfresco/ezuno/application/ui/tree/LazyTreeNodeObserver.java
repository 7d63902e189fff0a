/*
 * Image observer that keeps repainting a lazy tree node only while the node is loading.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import javax.swing.JTree;

public class LazyTreeNodeObserver extends TreeNodeImageObserver {

	public LazyTreeNodeObserver(JTree tree, LazyTreeNode node) {
		super(tree, node);
	}

	protected LazyTreeNode getNode() {
		return (LazyTreeNode) super.getNode();
	}

	/**
	 * On top of the base checks, it stays enabled only for a node that is not a leaf, is not
	 * loaded and is still loading.
	 */
	protected boolean isEnabled() {
		if (!super.isEnabled()) {
			return false;
		}

		LazyTreeNode node = getNode();
		if (node.isLeaf()) {
			return false;
		}
		if (node.isLoaded()) {
			return false;
		}
		if (!node.isLoading()) {
			return false;
		}
		return true;
	}

}
