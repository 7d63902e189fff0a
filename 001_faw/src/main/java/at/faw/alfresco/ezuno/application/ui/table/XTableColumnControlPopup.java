/*
 * Column control popup for SwingX tables, built on a JPopupMenu that is created the first time it
 * is needed. For visibility, it adds a single menu item that opens ColumnDialog instead of one
 * item per column. ColumnDialog shows a grid of toggle buttons covering every hideable column,
 * hidden ones included. Subclasses supply the table through getTable, which is called when the
 * item is clicked rather than when it is built. Any additional actions are added below a
 * separator, each made into a menu item by the SwingX ActionContainerFactory.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.dialogs.AbstractDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.action.ActionContainerFactory;
import org.jdesktop.swingx.table.ColumnControlPopup;
import org.jdesktop.swingx.table.TableColumnExt;

public abstract class XTableColumnControlPopup implements ColumnControlPopup {

	
	/**
	 * Created on first use by getPopupMenu; the other methods reach it only through that getter.
	 */
	private JPopupMenu popupMenu;

	//-------------------------------------------- implement ColumnControlPopup
	
	protected abstract JXTable getTable();

	/**
	 * {@inheritDoc} 
	 */

	public void updateUI() {
		// Reapplies the current look and feel to the menu and all of its items.
		SwingUtilities.updateComponentTreeUI(getPopupMenu());
	}

	/**
	 * {@inheritDoc} 
	 */

	public void toggleVisibility(JComponent owner) {
		JPopupMenu popupMenu = getPopupMenu();
		// A second toggle hides a showing menu, and a menu with no items is never shown.
		if (popupMenu.isVisible()) {
			popupMenu.setVisible(false);
		} else if (popupMenu.getComponentCount() > 0) {
			Dimension buttonSize = owner.getSize();
			// Left to right, the menu's right edge lines up with the button's right edge: a
			// 20-pixel button and a 150-pixel menu give x = -130. Right to left, the menu starts
			// at the button's left edge. In both cases it opens just below the button.
			int xPos = owner.getComponentOrientation().isLeftToRight() ? 
					buttonSize.width - popupMenu.getPreferredSize().width
					: 0;
			popupMenu.show(owner, xPos, buttonSize.height);
		}
	}

	/**
	 * {@inheritDoc} 
	 */

	public void applyComponentOrientation(ComponentOrientation o) {
		getPopupMenu().applyComponentOrientation(o);
	}

	/**
	 * {@inheritDoc} 
	 */

	public void removeAll() {
		getPopupMenu().removeAll();
	}

	/**
	 * {@inheritDoc} 
	 */

	public void addVisibilityActionItems(List<? extends AbstractActionExt> actions) {
	    ResourceMap resourceMap = BaseApplication.getInstance().getResourceMap();
	    // This one resource text is used both as the menu item label and as the dialog title.
	    final String title = resourceMap.getString("openColumnVisibilityDialog.Action.text");
	    AbstractAction action = new AbstractAction(title) {

			private static final long serialVersionUID = 1L;

			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				JXTable table = getTable();
				// The table is looked up on each click; if there is none, the click does nothing.
				// Otherwise the dialog opens over the application's active window.
				if (table != null) {
				    ColumnDialog dialog = new ColumnDialog(title, table);
				    dialog.show(BaseApplication.getInstance().getActiveWindow().getControl());
				}
			}
	    };
	    
	    addItem(new JMenuItem(action));
	}

	/**
	 * {@inheritDoc} 
	 */

	public void addAdditionalActionItems(List<? extends Action> actions) {
		// Nothing is added, not even a separator, when the list of extra actions is empty.
		if (actions.size() == 0) return;
		addSeparator();
		addItems(actions);
	}


	//---------------------------------------- supporting internal methods

	protected void addItems(List<? extends Action> actions) {
		ActionContainerFactory factory = new ActionContainerFactory(null);
		for (Action action : actions) {
			addItem(factory.createMenuItem(action));
		}
	}

	protected void addSeparator() {
		getPopupMenu().addSeparator();
	}

	protected void addItem(JMenuItem item) {
		getPopupMenu().add(item);
	}


	/**
	 * returns the popup menu inside this popup - 
	 * guarantees to return a non-null. Clients can
	 * assume the availability of the popup menu after
	 * calling this.
	 * 
	 * Uses createPopupMenu() to create the menu on first access.
	 * 
	 * @return a non-null popup menu.
	 */
	protected JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = createPopupMenu();
		}
		return popupMenu;
	}
	
	/**
	 * Creates and returns the JPopupMenu instance used
	 * inside the popup.
	 * 
	 * @return popup menu
	 * @see #getPopupMenu()
	 */
	protected JPopupMenu createPopupMenu() {
		// Called once by getPopupMenu; a subclass can override it to supply a different menu
		// instance.
		return new JPopupMenu();
	}
	
	
	/**
	 * Dialog with one toggle button per hideable TableColumnExt, including hidden columns, laid out four to
	 * a row.
	 */
	private static class ColumnDialog extends AbstractDialog<Void> {
		private JXTable table;
		private String title;
		
		public ColumnDialog(String title, JXTable table) {
			this.title = title;
			this.table = table;
		}
		
		@Override
		protected String getTitle() {
			return title;
		}
		
		protected List<Action> createVisibilityActions() {
			List<Action> actions = new ArrayList<Action>();
			// Asking for hidden columns as well lets the dialog bring a hidden column back.
			List<TableColumn> columns = table.getColumns(true);
			for (TableColumn column : columns) {
				if (column instanceof TableColumnExt && ((TableColumnExt) column).isHideable()) {
					final TableColumnExt columnExt = (TableColumnExt) column;
					AbstractActionExt action = new AbstractActionExt() {
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e) {
							// Each click flips the column's actual visibility, whatever the button
							// showed before.
							columnExt.setVisible(!columnExt.isVisible());
						}
					};
					// The button label is the header value's text, or "null" if the header is
					// null; the tooltip comes from the column.
					action.setName(String.valueOf(columnExt.getHeaderValue()));
					action.putValue(AbstractActionExt.SHORT_DESCRIPTION, columnExt.getToolTipText());
					
					if (column.getIdentifier() != null) {
						// An action command is set only when the column has an identifier.
						action.setActionCommand(column.getIdentifier().toString());
					}
					// As a state action, it is built as a toggle button, selected while the column
					// is visible.
					action.setStateAction();
					action.setSelected(columnExt.isVisible());
					actions.add(action);
				}
			}
			
			return actions;
		}
		
		/* (non-Javadoc)
		 * @see at.faw.alfresco.ezuno.application.ui.dialogs.AbstractDialog#createContent()
		 */
		@Override
		protected JComponent createContent() {
			ComponentFactory factory = ComponentFactory.getInstance();
			// A GridLayout with 0 rows and 4 columns adds rows as needed: ten columns give three
			// rows of buttons.
			JPanel panel = factory.createPanel(new GridLayout(0, 4));
			
			List<Action> visibilityActions = createVisibilityActions();
			if (visibilityActions != null) {
				ActionContainerFactory actionFactory = new ActionContainerFactory(null);
				for (Action action : visibilityActions) {
					panel.add(actionFactory.createButton(action));
				}
			}
			
			return panel;
		}

		/* (non-Javadoc)
		 * @see at.faw.alfresco.ezuno.application.ui.dialogs.AbstractDialog#onFinish()
		 */
		@Override
		protected Result<Void> onFinish() {
			return null;
		}
	}
}
