package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.application.ui.components.tag.TagControl;
import at.faw.alfresco.ezuno.common.adapter.ValueAdaptable;
import at.faw.alfresco.ezuno.common.adapter.ValueAdapter;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTable;

/**
 * A cell editor for the tree column of a tree table. The editor component is a
 * text field that is shifted past the icon of the tree cell renderer.
 */
public class XTreeTableCellEditor extends JXTable.GenericEditor implements ValueAdaptable {

	private static final long serialVersionUID = 1L;

	private JTree tree;

	/** adaptor to set and get value **/
	private ValueAdapter adapter;

	/**
	 * keeps track of the timestamp when prepareEdit was set, -1 if it was reset.
	 */
	private long prepareEditTime;

	/**
	 * holds the last TreePath cached during call to isCellEditable.
	 */
	private TreePath lastPath;

	public XTreeTableCellEditor(JTree tree) {
		super(new TreeTableTextField());
		this.tree = tree;
		// The default adapter passes values through unchanged.
		adapter = new ValueAdapter() {

			@Override
			public Object modelToControl(Object object) {
				return object;
			}

			@Override
			public Object controlToModel(Object object) {
				return object;
			}
		};

	}

	public void setAdapter(ValueAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Overridden to set the offset for the component depending on the
	 * treeCellRendererComponent returned.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {

		// The value is converted before the text field shows it. getCellEditorValue() converts it
		// back.
		value = modelToControl(value);
		Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		initEditorOffset(table, row, column, isSelected);
		return component;
	}

	protected Object modelToControl(Object value) {
		return adapter.modelToControl(value);
	}

	protected Object controlToModel(Object value) {
		return adapter.controlToModel(value);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Override to superimpose control-to-model conversion.
	 */
	@Override
	public Object getCellEditorValue() {
		Object value = super.getCellEditorValue();
		return controlToModel(value);
	}

	protected void initEditorOffset(JTable table, int row, int column, boolean isSelected) {
		if (tree == null) {
			return;
		}
		// The table row must also be a valid tree row. The tree and table rows are assumed to line
		// up.
		Object node = tree.getPathForRow(row).getLastPathComponent();
		boolean leaf = tree.getModel().isLeaf(node);
		boolean expanded = tree.isExpanded(row);
		TreeCellRenderer tcr = tree.getCellRenderer();
		// The renderer is asked for this node's exact state so the measured icon width matches
		// what is drawn.
		Component editorComponent = tcr.getTreeCellRendererComponent(tree, node, isSelected,
				expanded, leaf, row, false);
		((TreeTableTextField) getComponent()).init(row, column, table, tree, editorComponent);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Overridden to support editing mechanics:
	 * 
	 * <ul>
	 * <li>no editing on double-or-more clicks
	 * <li>editing starts on a single click on the same path shortly after a
	 * previous click, or on F2.
	 * </ul>
	 */
	@Override
	public boolean isCellEditable(EventObject e) {
		// Editing needs two single clicks on the same path with at most 1200 ms between them.
		// Example: click A at 0, arm; click A at 800, edit. Or: click A at 0, click A at 1500,
		// re-arm and return false.
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) e;
			TreePath path = tree.getPathForLocation(me.getX(), me.getY());
			if (path == null) {
				return false;
			}
			TreePath oldPath = lastPath;
			// Updated before the comparison is used, so clicking another path always restarts the
			// sequence.
			lastPath = path;
			if (Objects.equals(path, oldPath)) {
				int clicks = me.getClickCount();
				if (clicks > 1) { // no editing at all on double or more clicks
					return false;
				}
				if (clicks == 1) {
					if (isPrepareEdit()) {
						setPrepareEdit(false);
						return true;
					} else {
						setPrepareEdit(true);
						return false;
					}
				}
			} else {
				// A click on a new path arms editing even if it is a double click.
				setPrepareEdit(true);
			}
			return false;
		}
		if (e instanceof KeyEvent) {
			KeyEvent ke = (KeyEvent) e;
			if (ke.getKeyCode() == KeyEvent.VK_F2) {
				setPrepareEdit(false);
				return true;
			}
			return false;
		}
		// Any other event, including the null event JTable.editCellAt(row, column) passes, starts
		// editing at once.
		setPrepareEdit(false);
		return true;
	}

	/**
	 * Activates the editing timer only on single left clicks. Double clicks
	 * won't start editing ever.
	 */
	protected boolean shouldStartEditingTimer(EventObject event) {

		if ((event instanceof MouseEvent)
				&& SwingUtilities.isLeftMouseButton((MouseEvent) event)) {
			MouseEvent me = (MouseEvent) event;
			return me.getClickCount() == 1;
		}
		return false;
	}

	/**
	 * Text field used as editor component. Its bounds are shifted past the icon
	 * of the tree cell renderer.
	 */
	protected static class TreeTableTextField extends JTextField {
		private static final long serialVersionUID = 1L;
		/** Last table/tree row asked to renderer. */
		private int row;
		private int column;
		private int iconWidth;
		private JTable table;
		private JTree tree;

		/**
		 * Configures the editor.
		 */
		void init(int row, int column, JTable table, JTree tree, Component editorComponent) {
			this.column = column;
			this.row = row;
			this.table = table;
			this.tree = tree;
			updateIconWidth(editorComponent);
			setComponentOrientation(table.getComponentOrientation());
		}

		/**
		 * Updates the size needed for rendering the icon portion.
		 * 
		 * @param treeComponent
		 *            the component as provided by the renderer
		 */
		private void updateIconWidth(Component treeComponent) {

			// Reset first so a renderer without a label or icon gives no shift.
			iconWidth = 0;
			JLabel label = getLabel(treeComponent);
			if (label == null) {
				return;
			}
			Icon icon = label.getIcon();
			if (icon != null) {
				// Example: a 16 px icon with a 4 px gap gives 20.
				iconWidth = icon.getIconWidth() + label.getIconTextGap();
			}
		}

		/**
		 * returns a label from the renderer component, unwrapping a TagControl.
		 * <code>null</code> if none contained.
		 */
		protected JLabel getLabel(Component treeComponent) {
			if (treeComponent instanceof TagControl) {
				treeComponent = ((TagControl) treeComponent).getTaggable();
			}
			return (JLabel) (treeComponent instanceof JLabel ? treeComponent : null);
		}

		/**
		 * Overriden to shift the editor's bounds past the node's icon.
		 */
		@Override
		public void setBounds(int x, int y, int width, int height) {

			// Only the column's x and width are taken from row 0. The y and height come from the
			// caller.
			Rectangle cellRect = table.getCellRect(0, column, false);
			Rectangle nodeRect = tree.getRowBounds(row);
			nodeRect.width -= iconWidth;

			if (table.getComponentOrientation().isLeftToRight()) {
				// Example: column x 100, width 200, indent 30, icon 20. The editor runs from 150
				// to the cell's right edge, 150 wide.
				int nodeStart = cellRect.x + nodeRect.x + iconWidth;
				int nodeEnd = cellRect.x + cellRect.width;
				super.setBounds(nodeStart, y, nodeEnd - nodeStart, height);
			} else {
				// In right-to-left layout, the editor spans from the column's left edge to where
				// the node's text ends, before the icon.
				int nodeRightX = nodeRect.x + nodeRect.width;
				nodeRect.x = 0;
				width = nodeRightX - nodeRect.x;
				super.setBounds(cellRect.x + nodeRect.x, y, width, height);
			}

		}

	}

	/**
	 * Returns true if prepareEdit was started recently.
	 */
	protected boolean isPrepareEdit() {

		final long now = System.currentTimeMillis();
		// Arming lasts 1200 ms, and -1 (disarmed) fails the positive check.
		return (prepareEditTime > 0 && ((now - prepareEditTime) < 1200L));
	}

	/**
	 * Sets the prepareEdit mode.
	 * <p>
	 * If true, sets PrepareEdit at the current time, if false sets to -1.
	 */
	protected void setPrepareEdit(boolean prepareEdit) {
		long now = prepareEdit ? System.currentTimeMillis() : -1;
		prepareEditTime = now;
	}

	@Override
	public void cancelCellEditing() {
		super.cancelCellEditing();
		// Disarms so the next single click does not reopen the editor.
		setPrepareEdit(false);
	}

	@Override
	public boolean stopCellEditing() {
		try {
			return super.stopCellEditing();
		} catch (Throwable e) {
			// If stopping throws, editing is cancelled so the editor does not stay open. The same
			// throwable is then rethrown.
			cancelCellEditing();
			throw e;
		}
	}
}
