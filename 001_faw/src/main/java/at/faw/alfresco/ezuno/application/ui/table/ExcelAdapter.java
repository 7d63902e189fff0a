package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExcelAdapter enables the users to copy and paste excel data to JTable component.
 */
public class ExcelAdapter extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Tab and newline separators match the text layout spreadsheets use on the clipboard.
	 */
	private static final String ROW_SEPARATOR = "\n";
	private static final String COLUMN_SEPARATOR = "\t";
	
	private static final Logger logger = LoggerFactory.getLogger(ExcelAdapter.class);
	
	/**
	 * The Clipboard used by the Excel adapter
	 */
	private Clipboard clipboard;

	private JTable table;
	
	public static void install(JTable table) {
		
		ExcelAdapter adapter = new ExcelAdapter(table);
		adapter.register();
	}

	/**
	 * The Excel Adapter is constructed with a JTable on which it enables Copy-Paste.
	 * 
	 * @param table
	 */
	public ExcelAdapter(JTable table) {

		this.table = table;

		// The clipboard is fetched once per adapter; the static copy and paste overloads fetch it
		// again on each call.
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	}
	
	/**
	 * Register KeystrokeListener for copy and paste operation
	 */
	public void register() {
		
		// The keys are bound to Ctrl only and fire while the table has focus; the command strings
		// must match those checked in actionPerformed.
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
		// Identifying the copy KeyStroke user can modify this to copy on some other Key combination.
		table.registerKeyboardAction(this, "xlscopy", copy, JComponent.WHEN_FOCUSED);

		// Identifying the Paste KeyStroke user can modify this to copy on some other Key combination.
		table.registerKeyboardAction(this, "xlspaste", paste, JComponent.WHEN_FOCUSED);
	}
	
	/**
	 * Set the JTable this adapter acts on.
	 * 
	 * @param table The new JTable to adapt.
	 */
	public void setJTable(JTable table) {
		this.table = table;
	}
	
	/**
	 * Handles the copy and paste action commands.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().compareTo("xlscopy") == 0) {
			copy(table, clipboard);
		}

		if (e.getActionCommand().compareTo("xlspaste") == 0) {
			paste(table, clipboard);
		}
	}

	/**
	 * Copy the selected cells to the system clipboard.
	 * 
	 * Selections comprising non-adjacent cells result in invalid selection and then copy action cannot be performed.
	 */
	public static void copy(JTable table) {
		
		copy(table, Toolkit.getDefaultToolkit().getSystemClipboard());
	}
	
	public static void copy(JTable table, Clipboard clipboard) {
		
		// Any failure is logged and swallowed, so a key press never throws into the event thread;
		// an empty selection also ends here when the last-element lookup fails.
		try {
			doCopy(table, clipboard);
		}
		catch (Exception ex) {
			
			logger.warn("Failed to copy text caused by " + ex.getMessage());
		}
	}
	
	protected static void doCopy(JTable table, Clipboard clipboard) {

		StringBuffer sb = new StringBuffer();
		
		int selectedColumnCount = table.getSelectedColumnCount();
		int selectedRowCount = table.getSelectedRowCount();
		
 		// check for selected columns and rows are contiguous.
		int[] selectedRows = table.getSelectedRows();
		int[] selectedColumns = table.getSelectedColumns();

		// A block selection has a span equal to count minus one: rows 2,3,5 give count 3 and span
		// 3, so they are rejected.
		if (selectedRowCount - 1 != selectedRows[selectedRows.length - 1] - selectedRows[0] || selectedRowCount != selectedRows.length) {

			logger.warn("Invalid copy selection");
			
			return;
		}

		if (selectedColumnCount - 1 != selectedColumns[selectedColumns.length - 1] - selectedColumns[0] || selectedColumnCount != selectedColumns.length) {

			logger.warn("Invalid copy selection");
			
			return;
		}

		for (int i = 0; i < selectedRowCount; i++) {

			for (int j = 0; j < selectedColumnCount; j++) {

				int row = selectedRows[i];
				int column = selectedColumns[j];
				
				// Cell text comes from the renderer, so the clipboard gets what the table displays
				// rather than the raw model value.
				sb.append(getCellText(getValue(table, row, column)));
				
				// Columns are joined by tabs and every row, including the last, ends with a
				// newline: a 2x2 block gives "a\tb\nc\td\n".
				if (j < selectedColumnCount - 1) {
					sb.append(COLUMN_SEPARATOR);
				}
			}
			sb.append(ROW_SEPARATOR);
		}

		StringSelection selection = new StringSelection(sb.toString());
		clipboard.setContents(selection, selection);
	}

	/**
	 * Paste the clipboard text into the table.
	 * 
	 * Paste is done by aligning the upper left corner of the selection with the 1st element in the current selection
	 * of the Table.
	 */
	protected static void paste(JTable table) {
		
		paste(table, Toolkit.getDefaultToolkit().getSystemClipboard());
	}
	
	protected static void paste(JTable table, Clipboard clipboard) {
		
		try {
			doPaste(table, clipboard);
		}
		catch (Exception ex) {
			
			logger.warn("Failed to paste text caused by " + ex.getMessage());
		}
	}
	
	protected static void doPaste(JTable table, Clipboard clipboard) throws UnsupportedFlavorException, IOException {
		
		// getSelectedRow and getSelectedColumn give the lowest selected index, or -1 when nothing
		// is selected.
		int minRow = table.getSelectedRow();
		int minColumn = table.getSelectedColumn();
		
		if (minRow == -1 || minColumn == -1) {
			return;
		}

		// Fill the selection appropriately if the selection is of non-zero size.
		// else start the fill at the appropriate level till all data gets exhausted at the shorter side.
		int[] selectedRows = table.getSelectedRows();
		int[] selectedColumns = table.getSelectedColumns();
		
		// With one cell selected, the clipboard block is pasted with its top-left corner there.
		// Otherwise exactly the selected cells are filled, repeating clipboard rows and columns
		// cyclically: one value pasted into a 3x2 selection fills all 6 cells.
		boolean single = selectedRows.length == 1 && selectedColumns.length == 1;
		
		// Obtain the text on the clipboard
		String content = (String) clipboard.getContents(table).getTransferData(DataFlavor.stringFlavor);
		// split drops trailing empty strings, so the final newline written by copy adds no empty
		// row.
		String[] rowStrings = content.split(ROW_SEPARATOR);
		
		int maxRow = single ? rowStrings.length : selectedRows.length;
		
		for (int row = 0; row < maxRow; row++) {
			
			String rowString = rowStrings[row % rowStrings.length];
			
			// In single-cell mode rows may run past the table end; setValue drops those cells.
			int selectedRow = single ? minRow + row : selectedRows[row];
			
			String[] valueStrings = rowString.split(COLUMN_SEPARATOR);
			
			int maxColumn = single ? valueStrings.length : selectedColumns.length;
			
			for (int column = 0; column < maxColumn; column++) {
				
				String valueString = valueStrings[column % valueStrings.length];
				
				int selectedColumn = single ? minColumn + column : selectedColumns[column];
				
				setValue(table, valueString, selectedRow, selectedColumn);
			}
		}
	}
	
	/**
	 * Method to convert value to text (string) which is used for clipboard
	 * 
	 * @param value
	 * 
	 * @return String
	 */
	protected static String getCellText(Object value) {
		
		// Null becomes an empty string, and tabs and newlines inside a value become spaces so one
		// cell cannot shift the row and column layout.
		String text = Objects.toString(value, "");
		
		text = StringUtils.replaceEach(text, new String[] {ROW_SEPARATOR, COLUMN_SEPARATOR}, new String[] {" ", " "});
		
		return text;
	}
	
	/**
	 * Get the current value of the cell <code>row</code> / <code>column</code>
	 * 
	 * @param table
	 * @param row
	 * @param column
	 * 
	 * @return Object
	 */
	protected static Object getValue(JTable table, int row, int column) {
		
		Object value = table.getValueAt(row, column);
		
		TableCellRenderer renderer = table.getCellRenderer(row, column);
		
		// Renders with selection and focus off, so the text does not depend on the cell's current
		// state.
		Component component = renderer.getTableCellRendererComponent(table, value, false, false, row, column);
		
		// Tree components report the row's string. Components that are neither trees, text
		// components nor labels fall back to the model value.
		if (component instanceof JXTree) {
			
			return ((JXTree)component).getStringAt(row);
		}
		if (component instanceof JTextComponent) {
			
			return ((JTextComponent)component).getText();
		}
		else if (component instanceof JLabel) {
			
			return ((JLabel)component).getText();
		}
		else {
			
			return value;
		}
	}
	
	/**
	 * Set a new value to the table cell <code>row</code> / <code>column</code>
	 * 
	 * @param table
	 * @param value
	 * @param row
	 * @param column
	 */
	protected static void setValue(JTable table, Object value, int row, int column) {
		
		// Cells past the last row or column are skipped; row and column are view indices.
		if (row >= table.getRowCount())
			return;
		
		if (column >= table.getColumnCount())
			return;
		
		table.setValueAt(value, row, column);
	}
}
