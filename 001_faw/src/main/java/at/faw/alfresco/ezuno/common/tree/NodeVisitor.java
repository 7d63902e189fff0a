package at.faw.alfresco.ezuno.common.tree;

/**
 * Visits the nodes of a tree, see {@link Node#visit(NodeVisitor)}.
 */
public interface NodeVisitor<T> {

	/**
	 * @param node the visited node
	 * @return 0 to go on into the node's children, 1 to skip them and go on with the next node, -1
	 *         to end the visit.
	 */
	int visit(Node<T> node);
}
