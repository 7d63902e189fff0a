/*
 * Edits a node's name in place. The text field is seeded with the ElementReference name when the
 * node carries one, and with the tree's text for the value otherwise. An optional ValueAdapter
 * converts text between model and control form on each set and get. Editing is configured to start
 * on a single click, but canEditImmediately decides how mouse events are handled.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.common.adapter.ValueAdaptable;
import at.faw.alfresco.ezuno.common.adapter.ValueAdapter;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

public class ElementReferenceTreeCellEditor extends DefaultTreeCellEditor implements ValueAdaptable {

	private ValueAdapter adapter;

	public ElementReferenceTreeCellEditor(JTree tree,
			DefaultTreeCellRenderer renderer, TreeCellEditor editor) {
		super(tree, renderer, editor);
	}

	public ElementReferenceTreeCellEditor(JTree tree,
			DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
	}

	@Override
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
				ElementReference reference = getElementReference(value);
				if (reference != null) {
					return reference.getName();
				}
				return tree.convertValueToText(value, isSelected, expanded, leaf, row, false);
			}
		};
				
		// One click is enough for the inner editor to accept a mouse event as a start of editing.
		editor.setClickCountToStart(1);
		return editor;
	}
	
	/**
	 * Inner, non-static class, so it reads the outer editor's adapter at call time, and an adapter
	 * set after construction still applies.
	 */
	public class CellEditorDefaultTextField extends DefaultTextField {

		private static final long serialVersionUID = 1L;

		public CellEditorDefaultTextField() {
			super(UIManager.getBorder("Tree.editorBorder"));
		}
		
		@Override
		public void setText(String text) {
			if (adapter != null) {
				// The adapter's result is cast to String, so an adapter used here must return
				// strings; anything else throws ClassCastException.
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
		// For overlay renderers the icon is asked for as selected and focused. For example, an
		// icon text gap of 4 and a 16-pixel icon move the field 20 pixels right; with no icon only
		// the gap remains.
		if (renderer instanceof OverlayIconTreeCellRenderer) {
			editingIcon = ((OverlayIconTreeCellRenderer)renderer).getTreeCellRendererIcon(tree, value, true, expanded, leaf, row, true);		        
			if (editingIcon != null) {
			    offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
			} else {
			    offset = renderer.getIconTextGap();
			}
		} else {
			super.determineOffset(tree, value, isSelected, expanded, leaf, row);
		}
	}
	
	@Override
	protected boolean canEditImmediately(EventObject event) {
		// Only a null event, as from a programmatic start, edits at once; every mouse event
		// returns false. A single click first stops a running edit timer, cancelling a delayed
		// edit left by an earlier click.
		if (event instanceof MouseEvent) {
			MouseEvent e = (MouseEvent)event;
			if (e.getClickCount() == 1) {
				if((timer != null) && (timer.isRunning()))
					timer.stop();
	            return false;
			}
		}
		return (event == null);
	}

	/**
	 * Looks at Node data before a DefaultMutableTreeNode user object; any other value, or data
	 * that is not an ElementReference, yields null.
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

}
