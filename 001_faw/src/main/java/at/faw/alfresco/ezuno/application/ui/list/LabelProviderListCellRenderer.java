/*
 * Renders each list cell as a label whose text, tooltip, icon and background colour all come from
 * a configurable label provider, with an optional fixed border. The superclass prepares the label
 * for selection and focus state, and the provider's values are then applied on top of it.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.swing.DefaultListCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

public class LabelProviderListCellRenderer<T> extends DefaultListCellRenderer<T>
{
	private static final long serialVersionUID = 1L;

	private ConfigurableLabelProvider<T> labelProvider;
	
	private Border border;
	
	public LabelProviderListCellRenderer(ConfigurableLabelProvider<T> labelProvider)
	{
		this.labelProvider = labelProvider;
		this.setHorizontalTextPosition(JLabel.RIGHT);
		this.setVerticalTextPosition(JLabel.TOP);
	}
	
	public LabelProviderListCellRenderer(ConfigurableLabelProvider<T> labelProvider, Border border)
	{
		this(labelProvider);
		this.border = border;
	}
	
	@Override
	public Component getListCellRendererComponent(
		JList<? extends T> list, T value, int index,
		boolean isSelected, boolean cellHasFocus)
	{
		// Passing null instead of the value keeps the superclass from setting its own text from
		// the value, so the text set below from the provider is the only label text.
		JLabel label = (JLabel) super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		
		label.setText(labelProvider.getLabel(value, ConfigurableLabelProvider.LabelType.LABEL));
		label.setToolTipText(labelProvider.getLabel(value, ConfigurableLabelProvider.LabelType.TOOLTIP));
		label.setIcon(labelProvider.getIcon(value, ConfigurableLabelProvider.IconType.ICON, -1));
		if (border != null)
		{
			label.setBorder(border);
		}
		// A null colour leaves the background the superclass chose for the selection state, so the
		// provider only needs to return colours for the cases it wants to override.
		Color color = labelProvider.getColor(value,
			isSelected ? ConfigurableLabelProvider.ColorType.SELECTED : ConfigurableLabelProvider.ColorType.DEFAULT);
		if (color != null)
		{
			label.setBackground(color);
		}
		
		return label;
	}
	
}
