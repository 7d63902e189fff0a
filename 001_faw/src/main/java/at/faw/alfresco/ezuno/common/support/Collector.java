/*
 * Walks a TreeNode subtree depth first and gathers the nodes a Predicate accepts into a list that
 * the Collector then exposes and iterates. The static collect is the entry point: it creates the
 * Collector and recurses, with the predicate's visit deciding whether a node is entered at all and
 * accept deciding whether it is kept. In single mode the walk stops at the first kept node.
 * Children of a LazyTreeNode that is not yet loaded are never enumerated.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

public class Collector<T extends TreeNode> implements Iterable<T> {

	private List<T> elements = new ArrayList<>();
	private Predicate<T> predicate;

	public Collector(Predicate<T> predicate) {
		this.predicate = predicate;
	}

	public boolean collect(T element) {
		if (predicate.accept(element)) {
			elements.add(element);

			return true;
		}

		return false;
	}

	public boolean visit(T element) {
		return predicate.visit(element);
	}

	public List<T> getElements() {
		return elements;
	}

	/**
	 * Returns the first collected node, or null when nothing matched; in single mode this is the
	 * only match.
	 */
	public T getElement() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	public static <T extends TreeNode> Collector<T> collect(T node, Predicate<T> predicate, boolean single, int depth) {
		Collector<T> collector = new Collector<T>(predicate);
		// A depth of zero or less means no limit. With depth 1 the root (level 0) and its direct
		// children (level 1) are checked, but grandchildren are not.
		collect(collector, node, single, depth <= 0 ? Integer.MAX_VALUE : depth, 0);
		return collector;
	}

	/**
	 * Returns true when this node or any node below it was collected, which lets a parent stop
	 * early in single mode.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends TreeNode> boolean collect(Collector<T> collector, T node, boolean single, int levels,
			int level) {

		if (level > levels) {
			return false;
		}

		// A node that fails visit is neither collected nor descended into, so its whole subtree is
		// pruned.
		if (!collector.visit(node)) {
			return false;
		}

		boolean collected = collector.collect(node);

		// In single mode a matching node ends the walk here, without looking at its children.
		if (collected && single) {
			return true;
		}

		// An unloaded lazy node keeps its own result, but its children are not enumerated.
		if ((node instanceof LazyTreeNode) && !((LazyTreeNode) node).isLoaded()) {
			return collected;
		}

		if (++level <= levels) {
			Enumeration<?> children = node.children();
			while (children.hasMoreElements()) {
				Object child = children.nextElement();

				// The unchecked cast assumes every child has the same node type as its parent.
				if (collect(collector, (T) child, single, levels, level)) {
					collected = true;
					if (single) {
						break;
					}
				}
			}
		}

		return collected;
	}

	@Override
	public Iterator<T> iterator() {
		return getElements().iterator();
	}

	/**
	 * The predicate has two tests: visit gates entry into a node and its subtree, while accept
	 * decides whether the entered node is collected.
	 */
	public interface Predicate<T> {

		public boolean accept(T element);

		public boolean visit(T element);
	}
}
