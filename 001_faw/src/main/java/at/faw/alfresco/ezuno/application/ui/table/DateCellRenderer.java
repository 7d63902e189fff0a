package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.renderer.StringValue;

/**
 * Renders Date and Calendar values as short date and time in the default locale and also serves
 * as a StringValue, so filtering sees the same text as the cell.
 */
public class DateCellRenderer extends DefaultTableCellRenderer.UIResource implements StringValue {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance for converting dates to text outside of a table.
	 */
	public static final DateCellRenderer DEFAULT = new DateCellRenderer();

	public DateCellRenderer() {
		
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		String text = getString(value);
		
		setToolTipText(text);
		
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}

	/**
	 * Values that are neither Date nor Calendar give null, which leaves the cell empty.
	 */
	@Override
	public String getString(Object value) {
		
		Date date = null;
		if (value instanceof Calendar)
			date = ((Calendar) value).getTime();
		else if (value instanceof Date)
			date = (Date) value;
		
		if (date == null)
			return null;
		
		// A new format per call: DateFormat is not thread-safe and DEFAULT is shared.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}
}
