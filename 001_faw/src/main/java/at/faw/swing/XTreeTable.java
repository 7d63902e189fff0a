/*
 * Extends the SwingX tree table with sorting, a header that fills the empty viewport area, and
 * pluggable hooks for tooltips, cell editability and a separate editor for the tree column. The
 * column factory comes from the model when the model offers one; it is resolved on first use and
 * then cached. When a key press on the tree column does not start editing, editCellAt hands the
 * key to TreeHandler. TreeHandler keeps the typed prefix and the time of the last key between
 * calls, searches the rows from a start point with wrap-around, and selects the first row whose
 * tree text starts with the prefix.
 */
package at.faw.swing;

import at.faw.alfresco.ezuno.application.ui.table.DateCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.XTableColumnControlButton;
import at.faw.swing.model.Cell;
import at.faw.swing.model.Feature;
import at.faw.swing.model.Value;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.EventObject;

import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class XTreeTable extends JXTreeTable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One pane shared by all instances, used only to stamp the filler header on the right of the
	 * columns.
	 */
	private static final CellRendererPane CELL_RENDER_PANE = new CellRendererPane();
	
	/**
	 * Returned by getCellEditor for the hierarchical column in place of the default editor; it
	 * stays null until a setter call.
	 */
	private TableCellEditor treeCellEditor;
	
	/**
	 * When set, a non-null result for the cell under the mouse replaces the default tooltip.
	 */
	private Value<Cell, String> toolTipValue;
	
	/**
	 * When set, it gets the final say on editability and receives the default decision inside the
	 * Cell.
	 */
	private Feature<Cell> pathEditableFeature;
	
	/**
	 * Filled lazily by getColumnFactory and kept from then on, so a later model swap does not
	 * change it.
	 */
	private ColumnFactory columnFactory;
	
	private TreeHandler handler;

	public XTreeTable(TreeTableModel treeModel) {
		setTreeTableModel(treeModel);
		setSortable(true);
		setAutoCreateRowSorter(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setTableHeader(createTableHeader());
		setOpaque(false);
		setFillsViewportHeight(true);
		setAutoCreateColumnsFromModel(false);
		setDefaultRenderer(Calendar.class, new DateCellRenderer());
		// increase left indentation of the tree
		JXTree tree = (JXTree)getCellRenderer(0, getHierarchicalColumn());
		// The renderer of the hierarchical column is the JXTree itself; its child indent is
		// changed only when its UI is a BasicTreeUI.
		TreeUI ui = tree.getUI();
		if (ui instanceof BasicTreeUI) {
			((BasicTreeUI)ui).setLeftChildIndent(15);
		}
		
		handler = new TreeHandler();
	}
	
	@Override
	public ColumnFactory getColumnFactory() {
		// Resolved once: a model that implements ColumnFactoryProvider supplies the factory,
		// otherwise the inherited one is used.
		if (columnFactory == null) {
			TreeTableModel model = getTreeTableModel();
			if (model instanceof ColumnFactoryProvider) {
				columnFactory = ((ColumnFactoryProvider) model).getColumnFactory();
			} else {
				columnFactory = super.getColumnFactory();
			}
		}
		return columnFactory;
	}

	public JXTree getTree() {
		return (JXTree)getCellRenderer(0, getHierarchicalColumn());
	}
	
	public void setTreeCellEditor(TableCellEditor treeCellEditor) {
		this.treeCellEditor = treeCellEditor;
	}
	
	public TableCellEditor getTreeCellEditor() {
		return treeCellEditor;
	}

	private JTableHeader createTableHeader() {
		JXTableHeader header = new JXTableHeader(getColumnModel()) {

			private static final long serialVersionUID = 1L;
			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Expects the table to sit in a JViewport. If the table is 400 wide and the
				// viewport 550, a header strip is painted at x=400 with width 150, so the header
				// runs across the empty space.
				JViewport viewport = (JViewport)table.getParent();
				if (viewport != null) {
					if (table.getWidth() < viewport.getWidth()) {
						int x = table.getWidth();
						int width = viewport.getWidth() - table.getWidth();
						paintHeader(g, this.getTable(), x, width);
					}
				}
			}
			
		};
		header.add(new JXTextField("Test"));
		
		return header;
	}
	
	private static void paintHeader(Graphics g, JTable table, int x, int width) {
		TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
		// Renders an empty header cell (row -1) with the default header renderer, resizes it to
		// the gap and header height, and makes it non-opaque before stamping it at x.
		Component component = renderer.getTableCellRendererComponent(table, "", false, false, -1, 2);
		component.setBounds(0, 0, width, table.getTableHeader().getHeight());
		((JComponent)component).setOpaque(false);
		CELL_RENDER_PANE.paintComponent(g, component, null, x, 0, width, table.getTableHeader().getHeight(), true);
	}

	/**
	 * These three setters call the superSet variants, bypassing JXTreeTable's own overrides of
	 * them, so the row sorter and sortable settings are actually applied.
	 */
	public void setRowSorter(javax.swing.RowSorter<? extends javax.swing.table.TableModel> sorter) {
		superSetRowSorter(sorter);
	}

	public void setAutoCreateRowSorter(boolean autoCreateRowSorter) {
		superSetAutoCreateRowSorter(autoCreateRowSorter);
	}
	
	public void setSortable(boolean sortable) {
		superSetSortable(sortable);
	}
	
	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// Any row of the hierarchical column uses treeCellEditor, even when it is null.
		if (isHierarchical(column)) {
			return getTreeCellEditor();
		} else {
			return super.getCellEditor(row, column);
		}
	}
	
	public void setToolTipValue(Value<Cell, String> toolTipValue) {
		this.toolTipValue = toolTipValue;
	}
	
	public void setPathEditableFeature(Feature<Cell> pathEditableFeature) {
		this.pathEditableFeature = pathEditableFeature;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (pathEditableFeature != null) {
			// The Feature can both grant and deny editing; for example it may enable a cell the
			// default check refused.
			boolean editable = super.isCellEditable(row, column);
			return pathEditableFeature.isEnabled(new Cell(row, column, editable));
		} else {
			return super.isCellEditable(row, column);
		}
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		if (toolTipValue != null && event != null) {
			// A custom tooltip is used only when the mouse is over a real cell (row and column
			// both at least 0) and the Value returns non-null text; otherwise the default applies.
			int col = columnAtPoint(event.getPoint());
			if (col >= 0) {
				int row = rowAtPoint(event.getPoint());
				if (row >= 0) {
					String text = toolTipValue.getValue(new Cell(row, col));
					if (text != null) {
						return text;
					}
				}
			}
		}
		return super.getToolTipText(event);
	}
	
	// ------------------------------ ajust column ------------------------------
	
	@SuppressWarnings("deprecation")
	public void adjustColumn(int column, int margin, int max) {
		// column is a view index.
		adjustColumn(this, getColumnExt(column), margin, max);
	}

	@SuppressWarnings("deprecation")
	public void adjustColumn(JXTable table, TableColumnExt columnExt, int margin, int max) {
		// Measures the preferred width of every row's rendered component. A negative margin
		// becomes 4, max -1 means no cap, and the column only ever grows. Example: widest cell
		// 120, margin -1, giving 120 + 8 = 128; with max 100 it becomes 100; if the column is
		// already 130 wide, nothing changes.
		if (!columnExt.isVisible()) {
			throw new IllegalStateException("column must be visible to adjust");
		}
		int column = table.convertColumnIndexToView(columnExt.getModelIndex());
		int width = 0;
		TableCellRenderer renderer = getCellRenderer(0, column);
		int rows = getRowCount();
		for (int r = 0; r < rows; r++) {
			Component comp = table.prepareRenderer(renderer, r, column);
			width = Math.max(width, comp.getPreferredSize().width);
		}
		if (margin < 0) {
			margin = 4;
		}
		width += 2 * margin;
		if (max != -1 &&  width > max) {
			width = max;
		}

		if (width > columnExt.getWidth()) {
			columnExt.setPreferredWidth(width);
		}
	}
	
	public void addColumnControlAction(Action action) {
		String name = (String)action.getValue(Action.NAME);
		// The key "column." plus the action name lets the column control find the action; the
		// control is rebuilt so the new entry shows up.
		getActionMap().put("column." + name, action);
		JComponent columnControl = getColumnControl();
		if (columnControl instanceof XTableColumnControlButton) {
			((XTableColumnControlButton)columnControl).rebuild();
		}
	}
	
	@Override
	public boolean editCellAt(int row, int column, EventObject e) {
		boolean canEdit = super.editCellAt(row, column, e);
		if (!canEdit) {
			// Only when editing was refused on the hierarchical column for a key event: the key
			// drives type-ahead search, and the method still returns false.
			if (column >= 0 && column < getColumnCount() && isHierarchical(column)) {
				if (e instanceof KeyEvent) {
					getHandler().onKeyEvent((KeyEvent) e);
					return false;
				}
			}
		}
		return canEdit;
	}
	
	public TreeHandler getHandler() {
		return handler;
	}
	
	protected class TreeHandler {
	    private String prefix = "";
	    private String typedString = "";
	    private long lastTime = 0L;
	    /**
	     * Milliseconds within which keys extend the current search; read from "Tree.timeFactor",
	     * 1000 when unset.
	     */
	    private long timeFactor;
	    
	    public TreeHandler() {
	        Long l = (Long)UIManager.get("Tree.timeFactor");
	        timeFactor = (l != null) ? l.longValue() : 1000L;
	    }
		
		public boolean onKeyEvent(KeyEvent e) {
			
	        JXTree tree = getTree();

	        // Alt, menu-shortcut and bound navigation keys are left to normal handling and do not
	        // touch the search state.
	        if (e.isAltDown() || isMenuShortcutKeyDown(e) || isNavigationKey(tree, e)) {
	            return false;
	        }
	        char c = e.getKeyChar();
	        
	        long time = e.getWhen();
	        int startingRow = tree.getLeadSelectionRow();
	        // Within the time window the key joins the typed string. Example: "a" then "a" keeps
	        // prefix "a" and starts one row further on, cycling through the rows that start with
	        // "a"; "a" then "b" makes the prefix "ab" and searches from the current row, so that
	        // row may match again. After a pause the search restarts from the row below the lead
	        // with a one-letter prefix.
	        if (time - lastTime < timeFactor) {
	            typedString += c;
	            if ((prefix.length() == 1) && (c == prefix.charAt(0))) {
	                // Subsequent same key presses move the keyboard focus to the next
	                // object that starts with the same letter.
	                startingRow++;
	            } else {
	                prefix = typedString;
	            }
	        } else {
	            startingRow++;
	            typedString = "" + c;
	            prefix = typedString;
	        }
	        lastTime = time;

	        // No lead selection (-1) or a start past the last row restarts the search at row 0.
	        if (startingRow < 0 || startingRow >= tree.getRowCount()) {
	            startingRow = 0;
	        }
	        int i = find(prefix, startingRow, getHierarchicalColumn());
	        if (i >= 0) {
	            setRowSelectionInterval(i, i);
	            scrollRowToVisible(i);
	            return true;
	        } else {
	        	return false;
	        }
		}
		
	    protected int find(String prefix, int row, int column) {
	        // Visits every row once, starting at row and wrapping. For example, with 5 rows and
	        // row 3 the order is 3, 4, 0, 1, 2. With no rows it returns -1.
	        int max = getRowCount();
	        for (int counter = 0 ; counter < max ; counter++) {
	            int i = (counter + row) % max;
	            if (match(prefix, i, column)) {
	                return i;
	            }
	        }
	        return -1;
	    }
	    
	    /**
	     * Returns true if representation in the cell given by row and column 
	     * matches the prefix. By default this returns true if the representation
	     * starts with the prefix ignoring case
	     */
	    protected boolean match(String prefix, int row, int column) {
	    	String text = getStringAt(row, column);
	        // An empty cell text never matches, even when the prefix is empty.
	        return text != null 
	        		&& text.length() > 0 
	        		&& StringUtils.startsWithIgnoreCase(text, prefix);
	    }
	    
	    protected boolean isMenuShortcutKeyDown(InputEvent event) {
	        return (event.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
	    }
	    
	    private boolean isNavigationKey(JXTree tree, KeyEvent event) {
	        // A key counts as navigation when the tree's ancestor input map binds it, so arrow
	        // keys and similar keys are not taken as typed text.
	        InputMap inputMap = tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	        KeyStroke key = KeyStroke.getKeyStrokeForEvent(event);
	        return inputMap != null && inputMap.get(key) != null;
	    }
		
	}
	
	@Override
	public JToolTip createToolTip() {
		JToolTip tip = new XToolTip(600, 300);
		tip.setComponent(this);
		return tip;
	}
	
	public void cancelEditing() {
		// Does nothing when no edit is in progress.
		TableCellEditor cellEditor = getCellEditor();
		if (cellEditor != null) {
			cellEditor.cancelCellEditing();
		}
	}
	
}
