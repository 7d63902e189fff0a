/*
 * Renders a Long byte count in a trailing-aligned table cell as a human-readable size and sets the
 * same text as the tooltip. The conversion is also exposed through StringValue.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.renderer.StringValue;

public class ByteCellRenderer extends DefaultTableCellRenderer.UIResource implements StringValue {

	private static final long serialVersionUID = 1L;

	public ByteCellRenderer() {
		
		super();
		
		// TRAILING means right-aligned in left-to-right layouts and left-aligned in right-to-left
		// ones.
		setHorizontalAlignment(SwingConstants.TRAILING);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		String text = getString(value);
		
		setToolTipText(text);
		
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}

	@Override
	public String getString(Object value) {
		
		if (value instanceof Long) {
			
			long bytes = (long) value;
			
			// Negative counts and non-Long values give null, so the cell is blank and has no
			// tooltip. For example, 2048 shows as "2 KB".
			if (bytes >= 0)
				return FileUtils.byteCountToDisplaySize(bytes);
		}
		return null;
	}
}
