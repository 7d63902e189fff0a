/*
 * Combo box renderer that takes text, tooltip and icon for each value from a configurable label
 * provider, and styles the closed combo field differently from the popup rows.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider.IconType;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider.LabelType;
import at.faw.swing.DefaultComboBoxRenderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

public class LabelProviderComboBoxRenderer<T> extends DefaultComboBoxRenderer<T> {
	private static final long serialVersionUID = 1L;
	private ConfigurableLabelProvider<T> labelProvider;

	public LabelProviderComboBoxRenderer(ConfigurableLabelProvider<T> labelProvider) {
		this.labelProvider = labelProvider;

		setHorizontalTextPosition(JLabel.RIGHT);
		setVerticalTextPosition(JLabel.TOP);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label =
			(JLabel)super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		label.setText(labelProvider.getLabel(value, LabelType.LABEL));
		label.setToolTipText(labelProvider.getLabel(value, LabelType.TOOLTIP));
		label.setIcon(labelProvider.getIcon(value, IconType.ICON, -1));

		// Swing passes index -1 when painting the selected item in the combo's own field.
		// Non-opaque there lets the combo background show, while popup rows stay opaque so
		// selection colours fill them.
		if (index == -1) {
			label.setOpaque(false);
			label.setForeground(list.getForeground());
		} else {
			label.setOpaque(true);
		}

		return label;
	}
}
