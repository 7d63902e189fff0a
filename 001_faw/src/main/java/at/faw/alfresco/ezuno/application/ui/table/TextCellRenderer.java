/*
 * Renders table cells as text changed by one of four styles and offers the same text through the
 * SwingX StringValue interface. getString does the conversion; the render method passes its
 * result, not the raw value, to DefaultTableCellRenderer and also uses it as the tooltip. The
 * default style is TRIM, and case changes use the locale set from the JVM default at construction.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.renderer.StringValue;

public class TextCellRenderer extends DefaultTableCellRenderer implements StringValue {
	
	private static final long serialVersionUID = 1L;
	private Style style;
	
	public TextCellRenderer() {
		this(Style.TRIM);
	}
	
	public static TextCellRenderer create(Style style) {
		return new TextCellRenderer(style);
	}
	
	public TextCellRenderer(Style style) {
		this.style = style;
		
		setLocale(Locale.getDefault());
	}
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		String text = getString(value);
		
		// The tooltip is the same styled text that the cell shows.
		setToolTipText(text);
		
		return super.getTableCellRendererComponent(table,
				text,
				isSelected,
				hasFocus,
				row,
				column);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.jdesktop.swingx.renderer.StringValue#getString(java.lang.Object)
	 */
	@Override
	public String getString(Object value) {
		// A null value stays null: TRIM turns it into "", while the other styles return null.
		// Example: "  abc " gives "abc" with TRIM but "  ABC " with UPPERCASE, and CAPITALIZE
		// changes only the first character, so "abc def" gives "Abc def".
		String text = Objects.toString(value, null);
		
		switch (style) {
		case TRIM:
			return StringUtils.trimToEmpty(text);
		case UPPERCASE:
			return StringUtils.upperCase(text, getLocale());
		case LOWERCASE:
			return StringUtils.lowerCase(text, getLocale());
		case CAPITALIZE:
			return StringUtils.capitalize(text);
		}
		
		return text;
	}
	
	
	public static enum Style {
		TRIM,
		UPPERCASE,
		LOWERCASE,
		CAPITALIZE
	}
}
