/*
 * Paints every row with this one opaque label, reconfigured per call: getListCellRendererComponent
 * copies the list's orientation, colors, enabled state and font, then asks getBorder, which
 * subclasses override to choose the focus border.
 */
package at.faw.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Typed counterpart of javax.swing.DefaultListCellRenderer, so subclasses can implement
 * ListCellRenderer&lt;T&gt;. The label paints the list's colors, font and focus border; an Icon
 * value is shown as the icon, any other value as its string.
 */
public class DefaultListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and used whenever the cell lacks focus or the look and feel supplies
	 * no highlight border.
	 */
	protected static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

	public DefaultListCellRenderer() {
		// A JLabel is transparent by default, so without this the selection background would not
		// be painted.
		setOpaque(true);
		setBorder(NO_FOCUS_BORDER);
		setName("List.cellRenderer");
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
			boolean isSelected, boolean cellHasFocus) {
		setComponentOrientation(list.getComponentOrientation());

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// The label is reused for every row, so each branch resets both icon and text left from
		// the previous row.
		if (value instanceof Icon) {
			setIcon((Icon) value);
			setText("");
		} else {
			setIcon(null);
			setText((value == null) ? "" : value.toString());
		}

		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setBorder(getBorder(isSelected, cellHasFocus));
		return this;
	}

	protected Border getBorder(boolean isSelected, boolean cellHasFocus) {
		if (!cellHasFocus) {
			return NO_FOCUS_BORDER;
		}
		// A focused, selected cell tries the selected highlight first, then the plain focus
		// highlight.
		Border border = null;
		if (isSelected) {
			border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
		}
		if (border == null) {
			border = UIManager.getBorder("List.focusCellHighlightBorder");
		}
		return (border == null) ? NO_FOCUS_BORDER : border;
	}
}
