package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.paging.PageIterator;

/**
 * Supplies a node's children and receives its load notifications. Every call gets the node whose
 * children are meant.
 */
public interface NodeFetcher<T> {

	/**
	 * Fetch pages of nodes.
	 */
	PageIterator<Node<T>> fetch(Node<T> owner);

	/**
	 * Determines if the given node can be loaded. Loading is suspended if the node is not loadable.
	 */
	boolean loadable(Node<T> owner);

	/**
	 * Notifies that the node has been successfully loaded.
	 */
	void loaded(Node<T> owner);

	/**
	 * Notifies that loading has been started.
	 */
	void loading(Node<T> owner);

}
