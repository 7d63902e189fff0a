package at.faw.swing;

import at.faw.alfresco.ezuno.common.filter.Filter;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

/**
 * Tree node whose children can be sorted and filtered in place. The reset methods bring back the
 * node's own default order and filter.
 */
public interface SortableTreeNode<T> extends TreeNode {

	boolean canSort();

	boolean isSorted();

	void sort(Comparator<T> sorter);

	void resetSorter();

	boolean canFilter();

	boolean isFiltered();

	void filter(Filter<T> filter);

	void resetFilter();
}
