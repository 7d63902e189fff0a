/*
 * Orders tree nodes by handing their data to a wrapped comparator, null nodes first; create
 * returns the same as the constructor.
 */
package at.faw.alfresco.ezuno.common.tree;

import java.util.Comparator;

/**
 * Compares tree nodes by their data.
 */
public class NodeDataComparator<T> implements Comparator<Node<T>> {

	private final Comparator<? super T> comparator;

	public NodeDataComparator(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	public static <T> Comparator<Node<T>> create(Comparator<? super T> comparator) {
		return new NodeDataComparator<T>(comparator);
	}

	/**
	 * A null node sorts first.
	 */
	@Override
	public int compare(Node<T> o1, Node<T> o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		// A node whose data is null still reaches the wrapped comparator, which must then accept
		// null.
		return comparator.compare(o1.getData(), o2.getData());
	}
}
