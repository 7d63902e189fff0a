/*
 * Text editor for trees drawn by an AbstractLabelProviderTreeCellRenderer. The field starts from
 * the node's text, which passes through an optional ValueAdapter on set and get. It is placed past
 * the icon the renderer's label provider supplies for the node. Editing starts on a double click.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.common.adapter.ValueAdaptable;
import at.faw.alfresco.ezuno.common.adapter.ValueAdapter;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import org.jdesktop.swingx.renderer.StringValue;

public class LabelProviderTreeCellEditor<T> extends DefaultTreeCellEditor implements ValueAdaptable {

	/**
	 * Kept with its own type because determineOffset needs getTreeCellRendererIcon, which the
	 * superclass's renderer field does not offer.
	 */
	private AbstractLabelProviderTreeCellRenderer<T> renderer;

	private ValueAdapter adapter;

	public LabelProviderTreeCellEditor(JTree tree, AbstractLabelProviderTreeCellRenderer<T> renderer) {
		super(tree, renderer);
		this.renderer = renderer;
	}

	public void setAdapter(ValueAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected TreeCellEditor createTreeCellEditor() {
		DefaultCellEditor editor = new DefaultCellEditor(new CellEditorDefaultTextField()) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean shouldSelectCell(EventObject event) {
				return super.shouldSelectCell(event);
			}
			@Override
			public Component getTreeCellEditorComponent(JTree tree,
					Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row) {
				String stringValue = getValueToEdit(tree,value, isSelected, expanded, leaf, row);
				delegate.setValue(stringValue);
				return editorComponent;
			}
			protected String getValueToEdit(JTree tree, Object value, boolean isSelected,
					boolean expanded, boolean leaf, int row) {
				// A value that implements StringValue is edited as its toString result; any other
				// value uses the tree's text conversion.
				if (value instanceof StringValue) {
					return value.toString();
				}
				return tree.convertValueToText(value, isSelected, expanded, leaf, row, false);
			}
		};
				
		// The inner editor accepts a mouse event as a start of editing only from the second click
		// on.
		editor.setClickCountToStart(2);
		return editor;
	}
	
	public class CellEditorDefaultTextField extends DefaultTextField {

		private static final long serialVersionUID = 1L;

		public CellEditorDefaultTextField() {
			super(UIManager.getBorder("Tree.editorBorder"));
		}
		
		@Override
		public void setText(String text) {
			if (adapter != null) {
				// The adapter's result is cast to String, so it must return strings or a
				// ClassCastException follows.
				text = (String)adapter.modelToControl(text);
			}
			super.setText(text);
		}
		@Override
		public String getText() {
			String text = super.getText();
			if (adapter != null) {
				text = (String)adapter.controlToModel(text);
			}
			return text;
		}
	}

	protected void determineOffset(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row) {
		// The icon always comes from the label-provider renderer, asked for as selected and
		// focused. A 16-pixel icon with a gap of 4 gives an offset of 20; with no icon the offset
		// is the gap alone.
		editingIcon = renderer.getTreeCellRendererIcon(tree, value, true, expanded, leaf, row, true);		        
		if (editingIcon != null) {
		    offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
		} else {
		    offset = renderer.getIconTextGap();
		}
	}
	
}
