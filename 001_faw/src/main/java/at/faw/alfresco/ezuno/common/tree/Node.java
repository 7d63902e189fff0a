package at.faw.alfresco.ezuno.common.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiPredicate;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree node that carries data (its user object) and keeps its children in a list that the
 * subclass provides, e.g. a sorted and filtered view of the loaded children (see {@link #list()}).
 */
public abstract class Node<T> extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	protected Node(boolean allowsChildren) {
		super(null, allowsChildren);
	}

	/**
	 * @return the list that holds the children of this node.
	 */
	protected abstract List<Node<T>> list();

	public T getData() {
		return getUserObject();
	}

	public void setData(T data) {
		super.setUserObject(data);
	}

	/**
	 * The user object is the node's data, so setting it goes through {@link #setData(Object)}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setUserObject(Object userObject) {
		setData((T) userObject);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getUserObject() {
		return (T) super.getUserObject();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Node<T> getParent() {
		return (Node<T>) super.getParent();
	}

	@Override
	public Node<T> getFirstChild() {
		return list().get(0);
	}

	/**
	 * @return the first child whose data matches the given data, or null.
	 */
	public Node<T> getChild(T data, BiPredicate<? super T, ? super T> predicate) {
		for (Node<T> child : list()) {
			if (predicate.test(child.getData(), data)) {
				return child;
			}
		}
		return null;
	}

	public TreePath getTreePath() {
		return new TreePath(getPath());
	}

	/**
	 * Visits this node and then, as the visitor decides, its children depth first.
	 * 
	 * @return -1 if the visitor ended the visit, else the visitor's answer for this node.
	 */
	public int visit(NodeVisitor<T> visitor) {
		int result = visitor.visit(this);
		if (result == 0) {
			// A copy, so the visitor may change the children (e.g. load them).
			for (Node<T> child : new ArrayList<>(list())) {
				if (child.visit(visitor) < 0) {
					return -1;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		if (!getAllowsChildren()) {
			throw new IllegalStateException("node does not allow children");
		}
		if (newChild == null) {
			throw new IllegalArgumentException("new child is null");
		}
		if (isNodeAncestor(newChild)) {
			throw new IllegalArgumentException("new child is an ancestor");
		}
		MutableTreeNode oldParent = (MutableTreeNode) newChild.getParent();
		if (oldParent != null) {
			oldParent.remove(newChild);
		}
		newChild.setParent(this);
		List<Node<T>> list = list();
		// A sorted list puts the child at its place in the order whatever the index is.
		if (childIndex >= list.size()) {
			list.add((Node<T>) newChild);
		} else {
			list.add(childIndex, (Node<T>) newChild);
		}
	}

	@Override
	public void add(MutableTreeNode newChild) {
		if (newChild != null && newChild.getParent() == this) {
			remove(newChild);
		}
		insert(newChild, list().size());
	}

	@Override
	public void remove(int childIndex) {
		Node<T> child = list().remove(childIndex);
		child.setParent(null);
	}

	@Override
	public void remove(MutableTreeNode child) {
		if (child == null) {
			throw new IllegalArgumentException("argument is null");
		}
		int index = list().indexOf(child);
		if (index < 0) {
			throw new IllegalArgumentException("argument is not a child");
		}
		remove(index);
	}

	@Override
	public void removeAllChildren() {
		List<Node<T>> list = list();
		for (Node<T> child : list) {
			child.setParent(null);
		}
		list.clear();
	}

	@Override
	public TreeNode getChildAt(int index) {
		return list().get(index);
	}

	@Override
	public int getChildCount() {
		return list().size();
	}

	@Override
	public int getIndex(TreeNode node) {
		if (node == null) {
			throw new IllegalArgumentException("argument is null");
		}
		return list().indexOf(node);
	}

	@Override
	public Enumeration<TreeNode> children() {
		return Collections.enumeration(new ArrayList<TreeNode>(list()));
	}
}
