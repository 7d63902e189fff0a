package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.paging.PageIterator;

import java.util.LinkedList;
import java.util.List;

/**
 * Lazy tree node that loads its children through a {@link NodeFetcher} and
 * reports loading state changes to it.
 */
public class DefaultLazyMutableTreeNode<T> extends LazyMutableTreeNode<T> {

	private List<Node<T>> children;
	private NodeFetcher<T> fetcher;

	/**
	 * Create a new node whose children are loaded by the given fetcher.
	 */
	public DefaultLazyMutableTreeNode(NodeFetcher<T> fetcher) {
		this.fetcher = fetcher;
		// Starts with an empty child list, which list() exposes to the base class.
		children = new LinkedList<Node<T>>();
	}

	@Override
	protected PageIterator<Node<T>> fetch() {
		// Paging is delegated to the fetcher, with this node passed as the parent.
		return fetcher.fetch(this);
	}
	
	@Override
	protected void stateChanged(NodeState state) {
		// Without a fetcher, state changes go unreported. States other than LOADING and LOADED are
		// never reported.
		if (fetcher == null) {
			return;
		}
		if (state==NodeState.LOADED) {
			fetcher.loaded(this);
		} else if (state==NodeState.LOADING) {
			fetcher.loading(this);
		}
	}
	
	@Override
	protected List<Node<T>> list() {
		return children;
	}

}
