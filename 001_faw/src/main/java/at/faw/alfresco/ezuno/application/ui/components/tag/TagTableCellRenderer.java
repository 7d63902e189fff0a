package at.faw.alfresco.ezuno.application.ui.components.tag;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer showing the tags installed on its {@link TagControl} for the cell value.
 */
public class TagTableCellRenderer implements TableCellRenderer {

    private TagControl control;

    public TagTableCellRenderer() {
        this(null);
    }

    /**
     * The taggable component is shown left of the tags.
     */
    protected TagTableCellRenderer(JComponent taggable) {
        control = new TagControl(taggable);
        // The control paints the cell background, so selected rows stay marked.
        control.setOpaque(true);
    }

    public TagControl getControl() {
        return control;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        control.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        control.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return control.render(value, isSelected, hasFocus);
    }
}
