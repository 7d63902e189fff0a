/*
 * Renders tree cells by letting a ConfigurableLabelProvider supply the text, tooltip, icon and
 * optional background for the element that subclasses extract from each node through convert. The
 * label starts from the default renderer's result, so its selection and focus handling stay and
 * only the provider's values are overridden.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer using LabelProvider.
 */
public abstract class AbstractLabelProviderTreeCellRenderer<T> extends
		DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private ConfigurableLabelProvider<T> labelProvider;

	public AbstractLabelProviderTreeCellRenderer(
			ConfigurableLabelProvider<T> labelProvider) {
		this.labelProvider = labelProvider;
	}

	protected ConfigurableLabelProvider<T> getLabelProvider() {
		return labelProvider;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The super call must come first: it configures and returns this renderer as a JLabel, and
		// its text and icon are then overwritten below.
		JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		T element = convert(value);
		ConfigurableLabelProvider<T> labelProvider = getLabelProvider();
		// set tex/icon
		label.setText(labelProvider.getLabel(element, ConfigurableLabelProvider.LabelType.LABEL));
		label.setToolTipText(labelProvider.getLabel(element, ConfigurableLabelProvider.LabelType.TOOLTIP));
		label.setIcon(labelProvider.getIcon(element, ConfigurableLabelProvider.IconType.ICON, -1));
		// An explicit disabled icon stops JLabel from painting a greyed copy when the tree is
		// disabled.
		label.setDisabledIcon(label.getIcon());
		// set color
		Color color = labelProvider.getColor(element,
				sel ? ConfigurableLabelProvider.ColorType.SELECTED : ConfigurableLabelProvider.ColorType.DEFAULT);
		// A null colour keeps the background the superclass set.
		if (color != null) {
			label.setBackground(color);
		}
		return label;
	}

	/**
	 * Gives the icon without building a component. LabelProviderTreeCellEditor uses it to work out
	 * how far the edit field is shifted.
	 */
	public Icon getTreeCellRendererIcon(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		T element = convert(value);
		return getLabelProvider().getIcon(element);
	}
	
	/**
	 * Convert the object to the actual value. Typically the actual value is embedded in a node.
	 */
	protected abstract T convert(Object value);

}
