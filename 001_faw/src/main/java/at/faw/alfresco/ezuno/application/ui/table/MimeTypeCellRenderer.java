/*
 * Shows a mime type string as the description that RemoteService has registered for it. When no
 * entry exists it falls back to the raw mime type, and the same text is used as the tooltip.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.renderer.StringValue;

public class MimeTypeCellRenderer extends DefaultTableCellRenderer implements StringValue {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Being transient, this field is not serialized and comes back null after deserialization.
	 */
	private transient RemoteService remoteService;
	
	public MimeTypeCellRenderer(RemoteService remoteService) {
		this.remoteService = remoteService;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		String text = getString(value);
		
		setToolTipText(text);
		
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}

	@Override
	public String getString(Object value) {
		
		// Any value is turned into text with toString. A null value stays null, which gives a
		// blank cell and no tooltip.
		String mimeType = Objects.toString(value, null);
		
		if (mimeType != null) {
			
			MimeTypes.MimeTypeEntry entry = remoteService.getMimeType(mimeType);
			
			// A type with no registered entry, such as "application/pdf" when unknown to the
			// service, is shown exactly as given.
			if (entry != null)
				return entry.getDescriptionToDisplay();
			else
				return mimeType;
		}
		else
			return null;
	}
}
