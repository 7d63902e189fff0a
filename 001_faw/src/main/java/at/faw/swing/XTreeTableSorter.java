package at.faw.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * Row sorter of an XTreeTable whose model is a SortableTreeTableModel. A tree table cannot
 * reorder its rows in the view without breaking the tree, so this sorter only keeps the sort keys:
 * it hands them to the model, which sorts the children of every node, and maps view rows to
 * model rows one to one.
 * <p>
 * A header click on a column (model index) makes it the primary key: a column that already is the
 * primary key steps to the next order of the table's sort order cycle, any other column starts at
 * the first order of the cycle and the other keys follow it. Stepping to UNSORTED drops all keys,
 * so the model shows its unsorted order again.
 */
public class XTreeTableSorter extends RowSorter<TableModel> {

	private final XTreeTable table;

	public XTreeTableSorter(XTreeTable table) {
		this.table = table;
	}

	protected SortableTreeTableModel getSortableModel() {
		TreeTableModel model = table.getTreeTableModel();
		return (model instanceof SortableTreeTableModel) ? (SortableTreeTableModel) model : null;
	}

	@Override
	public TableModel getModel() {
		return table.getModel();
	}

	@Override
	public void toggleSortOrder(int column) {
		SortableTreeTableModel model = getSortableModel();
		if (model == null || !table.isSortable()) {
			return;
		}
		SortOrder[] cycle = table.getSortOrderCycle();
		if (cycle == null || cycle.length == 0) {
			return;
		}
		List<SortKey> keys = new ArrayList<>(model.getSortKeys());
		SortOrder order = cycle[0];
		if (!keys.isEmpty() && keys.get(0).getColumn() == column) {
			order = next(cycle, keys.get(0).getSortOrder());
		}
		if (order == SortOrder.UNSORTED) {
			keys.clear();
		} else {
			keys.removeIf(key -> key.getColumn() == column);
			keys.add(0, new SortKey(column, order));
		}
		setSortKeys(keys);
	}

	/**
	 * The order after the given one in the cycle, wrapping around; the first one if the given
	 * order is not in the cycle.
	 */
	private static SortOrder next(SortOrder[] cycle, SortOrder current) {
		for (int i = 0; i < cycle.length; i++) {
			if (cycle[i] == current) {
				return cycle[(i + 1) % cycle.length];
			}
		}
		return cycle[0];
	}

	@Override
	public List<? extends SortKey> getSortKeys() {
		SortableTreeTableModel model = getSortableModel();
		return (model == null) ? Collections.<SortKey>emptyList() : model.getSortKeys();
	}

	/**
	 * The model sorts and reports the changed structure itself; listeners hear only of the new
	 * keys, for example the header showing the sort arrows.
	 */
	@Override
	public void setSortKeys(List<? extends SortKey> keys) {
		SortableTreeTableModel model = getSortableModel();
		if (model != null) {
			model.setSortKeys((keys == null) ? Collections.<SortKey>emptyList() : keys);
			fireSortOrderChanged();
		}
	}

	@Override
	public int convertRowIndexToModel(int index) {
		return index;
	}

	@Override
	public int convertRowIndexToView(int index) {
		return index;
	}

	@Override
	public int getViewRowCount() {
		return getModelRowCount();
	}

	@Override
	public int getModelRowCount() {
		return getModel().getRowCount();
	}

	@Override
	public void modelStructureChanged() {
	}

	@Override
	public void allRowsChanged() {
	}

	@Override
	public void rowsInserted(int firstRow, int endRow) {
	}

	@Override
	public void rowsDeleted(int firstRow, int endRow) {
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow) {
	}

	@Override
	public void rowsUpdated(int firstRow, int endRow, int column) {
	}
}
