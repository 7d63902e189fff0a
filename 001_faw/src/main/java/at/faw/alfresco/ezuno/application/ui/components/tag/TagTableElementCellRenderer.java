package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.table.ElementReferenceCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Table cell renderer for element references: icon and name followed by the installed tags.
 */
public class TagTableElementCellRenderer extends TagTableCellRenderer {

    private ElementReferenceCellRenderer elementRenderer;

    public TagTableElementCellRenderer(ElementReferenceLabelProvider labelProvider) {
        this(new ElementReferenceCellRenderer(labelProvider));
    }

    private TagTableElementCellRenderer(ElementReferenceCellRenderer elementRenderer) {
        super(elementRenderer);
        this.elementRenderer = elementRenderer;
        // The control paints the background; the name label shows through.
        elementRenderer.setOpaque(false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The name label is configured first, then the tags are rendered beside it.
        elementRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
