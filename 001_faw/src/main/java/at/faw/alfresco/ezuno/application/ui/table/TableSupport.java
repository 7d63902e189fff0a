/*
 * Static helpers for Swing tables: copying cell text to the system clipboard, and reading or
 * setting column state by identifier. copyContent goes through every row and column in view order
 * and asks getValue for each cell's text, which prefers the renderer's text over the raw value.
 * The column helpers treat a missing column as neither visible nor editable and ignore a
 * visibility change for it.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class TableSupport {
	private TableSupport() {}
	
	/**
	 * Copy complete table content into clip board.
	 * Headers are not copied.
	 */
	public static void copyContent(JTable table) {
		// Example: a row with cells "a" and "b" becomes "a: b\n".
		copyContent(table, ": ", "\n");
	}
	
	/**
	 * Copy table content into clip board.
	 * Headers are not copied.
	 * 
	 * @param table
	 * @param columnSeparator
	 * @param rowSeparator
	 */
	public static void copyContent(JTable table, String columnSeparator, String rowSeparator) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		int rows = table.getRowCount();
		int columns = table.getColumnCount();
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<rows; i++) {
			for (int j=0; j<columns; j++) {
				Object value = getValue(table, i, j);
				sb.append(value == null ? "" : value.toString());
				
				// The column separator goes only between cells; the row separator is added after
				// every row, the last one included.
				if (j < columns - 1) {
					sb.append(columnSeparator);
				}
			}
			sb.append(rowSeparator);
		}
		
		StringSelection selection = new StringSelection(sb.toString());
		// The same selection object serves as both the clipboard contents and the clipboard owner.
		clipboard.setContents(selection, selection);
	}
	
	protected static Object getValue(JTable table, int row, int column) {
		Object value = table.getValueAt(row, column);
		// Strings are returned as they are, and Booleans as "true" or "false", because a Boolean's
		// default renderer is a check box with no text to read.
		if (value instanceof String) {
			return value;
		}

		if (value instanceof Boolean) {
			return value.toString();
		}
		
		// Other values are rendered as unselected and unfocused, so the copied text matches what
		// the table shows. If the component is neither a text component nor a label, the raw value
		// is returned.
		TableCellRenderer renderer = table.getCellRenderer(row, column);
		Component component = renderer.getTableCellRendererComponent(table, value, false, false, row, column);
		if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		}

		if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		}
		
		return value;
	}
	
	public static boolean isColumnVisible(JXTable table, Object identifier) {
		TableColumnExt column = table.getColumnExt(identifier);
		return column != null && column.isVisible();
	}
	
	public static boolean isColumnEditable(JXTable table, Object identifier) {
		TableColumnExt column = table.getColumnExt(identifier);
		return column != null && column.isEditable();
	}
	
	public static void setColumnVisible(JXTable table, Object identifier, boolean visible) {
		TableColumnExt column = table.getColumnExt(identifier);
		if (column != null) {
			column.setVisible(visible);
		}
	}
}
