package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for formating numbers
 */
public class NumberCellRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A single formatter is shared by every cell this renderer paints.
	 */
	private NumberFormat formatter;

	/**
	 * Create NumberCellRenderer with default formatter {@link NumberFormat#getNumberInstance()}
	 */
	public NumberCellRenderer() {
		
		// Uses the default locale; in an English locale 1234.5678 shows as "1,234.568", since this
		// format keeps at most three fraction digits.
		this(NumberFormat.getNumberInstance());
	}
	
	/**
	 * Create NumberCellRenderer with given <code>formatter</code>
	 * 
	 * @param formatter NumberFormat
	 */
	public NumberCellRenderer(NumberFormat formatter) {
		
		this.formatter = formatter;

		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		return super.getTableCellRendererComponent(table, getNumberValue(value), isSelected, hasFocus, row, column);
	}

	/**
	 * Format the <code>value</code> object into a number string
	 * 
	 * @param value
	 * 
	 * @return String formatted value, empty if <code>value</code> is null
	 */
	protected String getNumberValue(Object value) {

		// Null shows an empty cell instead of being formatted.
		if (value == null) {
			return "";
		}
		
		// value must be a Number, since NumberFormat rejects other types with
		// IllegalArgumentException.
		return formatter.format(value);
	}
}
