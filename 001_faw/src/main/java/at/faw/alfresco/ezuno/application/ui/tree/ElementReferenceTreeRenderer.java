/*
 * Renders tree nodes whose data is an ElementReference, taking the icon and label text from an
 * ElementReferenceLabelProvider. render leaves nodes without a reference as they are.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.swing.OverlayIcon;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class ElementReferenceTreeRenderer extends OverlayIconTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private ElementReferenceLabelProvider labelProvider;

	public ElementReferenceTreeRenderer(
			ElementReferenceLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		// DefaultTreeCellRenderer paints no background for an unselected cell when both the
		// non-selection colour and the background are null, so the tree's own background shows
		// through.
		setBackground(null);
		setBackgroundNonSelectionColor(null);
	}

	protected ElementReferenceLabelProvider getLabelProvider() {
		return labelProvider;
	}

	protected void render(JLabel label, JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		ElementReference reference = getElementReference(value);
		if (reference != null) {
			Icon icon = getLabelProvider().getIcon(reference);
			label.setIcon(icon);
			// The same icon is used for the disabled state so a disabled tree does not show a
			// greyed copy.
			label.setDisabledIcon(icon);
			label.setText(getLabelProvider().getLabel(reference));
		}
	}

	/**
	 * Looks at Node data before a DefaultMutableTreeNode user object, and returns null when
	 * neither holds an ElementReference.
	 */
	protected ElementReference getElementReference(Object value) {
		// FIXME: use generic label provider
		if (value instanceof Node<?>) {
			Object data = ((Node<?>)value).getData();
			if (data instanceof ElementReference) {
				return (ElementReference)data;
			}
		}
		if (value instanceof DefaultMutableTreeNode) {
			Object data = ((DefaultMutableTreeNode)value).getUserObject();
			if (data instanceof ElementReference) {
				return (ElementReference)data;
			}
		}
		return null;
	}

	@Override
	protected void overlay(JLabel label, OverlayIcon icon, JTree tree,
			Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// FIXME add overlay supporting folder and element
	}

	
}
