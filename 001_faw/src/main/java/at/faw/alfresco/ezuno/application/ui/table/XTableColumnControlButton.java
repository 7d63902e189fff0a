package at.faw.alfresco.ezuno.application.ui.table;

import javax.swing.Icon;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnControlPopup;

/**
 * Column control that uses XTableColumnControlPopup and can be refreshed after column headers
 * change.
 */
public class XTableColumnControlButton extends ColumnControlButton {
	
	private static final long serialVersionUID = 1L;
	private JXTable table;
	
	
	public XTableColumnControlButton(JXTable table) {
		super(table);
		// The popup reads this field when getTable() is called rather than copying it, so it sees
		// the table once this assignment has run.
		this.table = table;
	}
	
	public XTableColumnControlButton(JXTable table, Icon icon) {
		super(table, icon);
		this.table = table;
	}
	
	/**
	 * Enforces rebuild of column control button.
	 * After a change of table column properties (header, icon, etc.)
	 * a rebuild brings into view the new header values.
	 */
	public void rebuild() {
		populatePopup();
	}
	
	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.table.ColumnControlButton#createColumnControlPopup()
	 */
	@Override
	protected ColumnControlPopup createColumnControlPopup() {
		return new XTableColumnControlPopup() {
			protected JXTable getTable() {
				return table;
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.table.ColumnControlButton#isColumnControlActionKey(java.lang.Object)
	 */
	@Override
	protected boolean isColumnControlActionKey(Object actionKey) {
		// Only String keys with the "column." prefix count as column control actions.
		if (actionKey instanceof String) {
			String actionId = (String) actionKey;
			if (actionId.startsWith("column.")) {
				return true;
			}
		}
		
		return false;
	}
}
