/*
 * Renders an ElementReference cell with an icon and a label, both taken from the label provider. A
 * restricted marker is overlaid in the south-west corner when the reference is restricted. The
 * showText and showIcon flags are read on every render. When text is hidden, the cell is centered
 * so the icon sits in the middle. Values that are not ElementReference give neither icon nor text.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.application.ResourceMap;
import at.faw.swing.OverlayIcon;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * DefaultTableCellRenderer for ElementReference objects
 */
public class ElementReferenceCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	
	private boolean showText = true;
	
	private boolean showIcon = true;
	
	private Icon restrictedIcon;
	
	private ElementReferenceLabelProvider labelProvider;
	
	public ElementReferenceCellRenderer(ElementReferenceLabelProvider labelProvider) {
		
		// Falls back to the application-wide resource map for the restricted icon.
		this(labelProvider, BaseApplication.getInstance().getResourceMap());
	}
	
	public ElementReferenceCellRenderer(ElementReferenceLabelProvider labelProvider, ResourceMap resourceMap) {
		
		super();
		
		this.labelProvider = labelProvider;
		
		// The restricted icon is looked up once here and shared by every rendered cell.
		this.restrictedIcon = resourceMap.getIcon("common.restricted.icon");
	}
	
	/**
	 * @param showText the showText to set
	 */
	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	/**
	 * @return the showText
	 */
	public boolean isShowText() {
		return showText;
	}

	/**
	 * @param showIcon the showIcon to set
	 */
	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	/**
	 * @return the showIcon
	 */
	public boolean isShowIcon() {
		return showIcon;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				
		// Both the icon and the alignment are set on every call. The renderer component is reused
		// across cells, so a value left from the previous cell would otherwise carry over.
		if (isShowIcon())
			setIcon(getIcon(value));
		else
			setIcon(null);
		
		Object text = null;
		
		if (isShowText()) {
			text = getText(value);
			setHorizontalAlignment(LEADING);
		}
		else
			setHorizontalAlignment(CENTER);
		
		// With text hidden, text stays null and the label shows no text.
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
	
	private String getText(Object value) {
		
		if (value instanceof ElementReference) {
			
			ElementReference reference = (ElementReference)value;
			
			return labelProvider.getLabel(reference, ConfigurableLabelProvider.LabelType.LABEL);
		}
		else
			return null;
	}
	
	private Icon getIcon(Object value) {
		
		if (value instanceof ElementReference) {
			
			ElementReference reference = (ElementReference)value;
			
			// A new OverlayIcon wraps the provider's icon on each call, so the restricted overlay
			// is added per reference.
			OverlayIcon icon = new OverlayIcon(labelProvider.getIcon(reference));
			
			if (reference.isRestricted()) {
				icon.setSouthWestOverlay(restrictedIcon);
			}
			
			return icon;
		}
		else
			return null;
	}
}
