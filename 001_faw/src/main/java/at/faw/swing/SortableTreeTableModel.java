package at.faw.swing;

import at.faw.alfresco.ezuno.common.filter.Filter;

import java.util.List;

import javax.swing.RowSorter.SortKey;

import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * Tree table model that sorts and filters its nodes itself. Sort keys name model columns; the
 * model reorders the children of every node when the keys or the filter change.
 */
public interface SortableTreeTableModel extends TreeTableModel {

	List<? extends SortKey> getSortKeys();

	void setSortKeys(List<? extends SortKey> sortKeys);

	Filter<?> getRowFilter();

	void setRowFilter(Filter<?> rowFilter);
}
