/*
 * Keeps a list of sort keys, a row filter and a cap on sort columns, and applies them to the tree
 * by walking it from a node downward. Changing the keys, the filter or the root calls update(),
 * which runs updateInternal on the root and then fires nodeStructureChanged for it. updateInternal
 * turns up to maxSortColumns keys into one ComparatorChain, built from the subclass's
 * createNodeComparator for each column's property. Each SortableTreeNode is filtered before its
 * children are visited and sorted after them, so sorting runs bottom-up.
 */
package at.faw.alfresco.ezuno.application.ui.table.properties;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.swing.SortableTreeNode;
import at.faw.swing.SortableTreeTableModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.collections.comparators.ComparatorChain;

public abstract class AbstractSortablePropertyTreeTableModel extends PropertyTreeTableModel
		implements SortableTreeTableModel {

	private static final long serialVersionUID = 1L;

	private transient List<SortKey> sortKeys = new ArrayList<>();

	private transient Filter<?> rowFilter;

	/**
	 * Only the first maxSortColumns sort keys feed the comparator chain; with the default 3 and
	 * four keys, the fourth is ignored.
	 */
	private int maxSortColumns = 3;

	protected AbstractSortablePropertyTreeTableModel(TreeNode root) {
		super(root);
	}

	public void setMaxSortColumns(int maxSortColumns) {
		this.maxSortColumns = maxSortColumns;
	}

	public int getMaxSortColumns() {
		return this.maxSortColumns;
	}

	@Override
	public int getHierarchicalColumn() {
		return 0;
	}

	@Override
	public List<? extends SortKey> getSortKeys() {
		return this.sortKeys;
	}

	@Override
	public void setSortKeys(List<? extends SortKey> sortKeys) {
		// The keys are copied, so later changes to the caller's list leave this model unchanged;
		// the whole tree is then refiltered and resorted.
		this.sortKeys = new ArrayList<>(sortKeys);
		update();
	}

	@Override
	public Filter<?> getRowFilter() {
		return this.rowFilter;
	}

	@Override
	public void setRowFilter(Filter<?> rowFilter) {
		this.rowFilter = rowFilter;
		update();
	}

	/**
	 * True as soon as one key has a real order; [UNSORTED, ASCENDING] gives true, while an empty
	 * list gives false.
	 */
	protected boolean shouldSort() {
		for (SortKey sortKey : getSortKeys()) {
			if (sortKey.getSortOrder() != SortOrder.UNSORTED) {
				return true;
			}
		}
		return false;
	}

	public void update() {
		update((TreeNode) getRoot());
	}

	/**
	 * Updates the filters and sorters for the given node, then notify all listeners
	 * that the node structure has changed
	 */
	public void update(TreeNode node) {
		updateInternal(node);
		onUpdate(node);
	}

	protected void onUpdate(TreeNode node) {
		nodeStructureChanged(node);
	}

	/**
	 * Updates the filters and sorters for the given node
	 */
	protected void updateInternal(TreeNode node) {
		// A null sorter makes updateInternal undo existing sorting rather than sort.
		updateInternal(node, getRowFilter(), shouldSort() ? createSorter() : null);
	}

	/**
	 * Updates the filters and sorters for the given node
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void updateInternal(TreeNode node, Filter filter, Comparator sorter) {
		if (node instanceof SortableTreeNode) {
			SortableTreeNode<?> sortable = (SortableTreeNode<?>) node;
			if (sortable.canFilter()) {
				// A null filter clears a filter only where one is set; nodes that cannot filter
				// are left as they are.
				if (filter == null) {
					if (sortable.isFiltered()) {
						sortable.resetFilter();
					}
				} else {
					sortable.filter(filter);
				}
			}
			// Children are processed before this node is sorted, so each subtree is finished
			// before its parent is reordered.
			Enumeration<?> childEnum = sortable.children();
			while (childEnum.hasMoreElements()) {
				TreeNode child = (TreeNode) childEnum.nextElement();
				updateInternal(child, filter, sorter);
			}
			if (sortable.canSort()) {
				if (sorter == null) {
					if (sortable.isSorted()) {
						sortable.resetSorter();
					}
				} else {
					sortable.sort(sorter);
				}
			}
		}
	}

	protected Comparator<?> createSorter() {
		ComparatorChain chain = new ComparatorChain();
		List<? extends SortKey> keys = getSortKeys();
		if (!keys.isEmpty()) {
			int max = getMaxSortColumns();
			// Example: keys on columns 2, 0, 5, 1 with max 3 and 4 columns add comparators for 2
			// and 0, skip 5 as out of range, and never reach 1.
			for (int i = 0; i < keys.size() && i < max; i++) {
				SortKey key = keys.get(i);
				SortOrder order = key.getSortOrder();
				int column = key.getColumn();
				if (column < getColumnCount()) {
					TableProperty property = getProperty(column);
					if (property != null) {
						Comparator<?> comparator = createNodeComparator(property, order);
						if (comparator != null) {
							chain.addComparator(comparator);
						}
					}
				}
			}
		}
		// An empty chain is returned as null, so updateInternal resets sorting instead of sorting
		// with an empty chain.
		return (chain.size() == 0) ? null : chain;
	}

	protected abstract Comparator<?> createNodeComparator(TableProperty property, SortOrder order);

	@Override
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		super.insertNodeInto(newChild, parent, index);
		// Only the new subtree is filtered and sorted, and no structure-changed event is fired;
		// the parent's children are not re-sorted here.
		updateInternal(newChild);
	}

	@Override
	public void setRoot(TreeNode root) {
		super.setRoot(root);
		// The current keys and filter are applied to the new tree right after it is installed.
		update();
	}
}
