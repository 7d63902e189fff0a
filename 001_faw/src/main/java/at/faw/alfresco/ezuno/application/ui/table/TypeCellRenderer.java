/*
 * Renders a type id cell as that type's display name, looked up through RemoteService on each
 * render and each getString call. The name replaces the id both as the cell text given to
 * DefaultTableCellRenderer and as the tooltip.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.renderer.StringValue;

public class TypeCellRenderer extends DefaultTableCellRenderer implements StringValue {
	
	private static final long serialVersionUID = 1L;
	private RemoteService remoteService;
	
	public TypeCellRenderer(RemoteService remoteService) {
		this.remoteService = remoteService;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		String text = getString(value);
		
		setToolTipText(text);
		
		return super.getTableCellRendererComponent(table,
				text,
				isSelected,
				hasFocus,
				row,
				column);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.jdesktop.swingx.renderer.StringValue#getString(java.lang.Object)
	 */
	@Override
	public String getString(Object value) {
		// A null value or an unknown type id gives null, so the cell shows empty text instead of
		// the raw id.
		String typeId = Objects.toString(value, null);
		if (typeId != null) {
			ElementType type = remoteService.getElementType(typeId);
			if (type != null) {
				return type.getDisplayName();
			}
		}

		return null;
	}
}
