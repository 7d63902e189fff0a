package at.faw.swing;

import java.awt.Dimension;

import javax.swing.border.Border;

/**
 * Typed counterpart of BasicComboBoxRenderer: like the list renderer, but without a focus border,
 * and an empty text keeps the height of one line so the closed combo box does not collapse.
 */
public class DefaultComboBoxRenderer<T> extends DefaultListCellRenderer<T> {
	private static final long serialVersionUID = 1L;

	@Override
	protected Border getBorder(boolean isSelected, boolean cellHasFocus) {
		return NO_FOCUS_BORDER;
	}

	@Override
	public Dimension getPreferredSize() {
		String text = getText();
		if (text == null || text.isEmpty()) {
			setText(" ");
			Dimension size = super.getPreferredSize();
			setText(text);
			return size;
		}
		return super.getPreferredSize();
	}
}
