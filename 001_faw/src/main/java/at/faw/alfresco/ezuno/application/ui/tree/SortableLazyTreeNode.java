/*
 * Lazy tree node whose children are held in a Glazed Lists pipeline: a backing event list is
 * filtered, and the filtered result is sorted. list() hands the sorted view to the base Node, so
 * child access goes through it. The comparator and filter passed to the constructor become the
 * defaults that resetSorter, resetFilter and resetAll restore.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.swing.SortableTreeNode;

import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class SortableLazyTreeNode<T> extends LazyMutableTreeNode<T> implements
		SortableTreeNode<Node<T>> {

	private FilterList<Node<T>> filteredList;
	private Filter<Node<T>> filter;
	private Filter<Node<T>> defaultFilter;

	private SortedList<Node<T>> sortedList;
	private Comparator<Node<T>> sorter;
	private Comparator<Node<T>> defaultSorter;

	protected SortableLazyTreeNode() {
		this(null, null);

	}

	protected SortableLazyTreeNode(Comparator<Node<T>> sorter, Filter<Node<T>> filter) {

		// The constructor leaves the sorter and filter fields null, so isSorted and isFiltered
		// report false until a setter runs, even when defaults are in effect.
		filteredList = new FilterList<Node<T>>(GlazedLists.<Node<T>> eventList(new ArrayList<Node<T>>()),
				filter);
		this.defaultFilter = filter;
		sortedList = new SortedList<Node<T>>(filteredList, sorter);
		// AVOID_MOVING_ELEMENTS keeps an element in place when its sort key changes, so shown rows
		// don't jump on updates.
		sortedList.setMode(SortedList.AVOID_MOVING_ELEMENTS);
		this.defaultSorter = sorter;
	}

	protected void setSorter(Comparator<Node<T>> sorter) {
		sortedList.setComparator(sorter);
		this.sorter = sorter;
	}

	protected void setFilter(Filter<Node<T>> filter) {
		filteredList.setMatcher(filter);
		this.filter = filter;
	}

	@Override
	protected List<Node<T>> list() {
		return sortedList;
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public boolean isSorted() {
		return sorter != null;
	}

	@Override
	public void resetSorter() {
		// After a reset to a non-null default, isSorted reports true, because setSorter stores the
		// default in the sorter field.
		setSorter(this.defaultSorter);
	}

	@Override
	public boolean canFilter() {
		return true;
	}

	@Override
	public void sort(Comparator<Node<T>> sorter) {
		setSorter(sorter);
	}

	@Override
	public void filter(Filter<Node<T>> filter) {
		setFilter(filter);
	}

	@Override
	public boolean isFiltered() {
		return filter != null;
	}

	@Override
	public void resetFilter() {
		setFilter(this.defaultFilter);
	}

	public void resetAll() {
		resetFilter();
		resetSorter();
	}
}
