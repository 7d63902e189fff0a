package at.faw.alfresco.ezuno.application.ui.list;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a locale by its display name in the default locale, the same name the locale list is
 * sorted by; other values are shown as they are.
 */
public class LocaleListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Object text = (value instanceof Locale) ? ((Locale) value).getDisplayName() : value;
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
