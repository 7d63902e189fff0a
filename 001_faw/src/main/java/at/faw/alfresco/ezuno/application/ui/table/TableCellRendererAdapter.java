/*
 * Passes every render call, with its arguments unchanged, to the TableCellRenderer given at
 * construction. It adds no behaviour of its own and returns whatever component that renderer gives
 * back.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableCellRendererAdapter implements TableCellRenderer {

	/**
	 * Wrapped renderer, fixed at construction.
	 */
	private TableCellRenderer adaptable;
	
	public TableCellRendererAdapter(TableCellRenderer adaptable) {
		this.adaptable = adaptable;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(
			JTable table, 
			Object value,
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column) {
		
		return adaptable.getTableCellRendererComponent(table,
				value,
				isSelected,
				hasFocus,
				row,
				column);
	}

}
