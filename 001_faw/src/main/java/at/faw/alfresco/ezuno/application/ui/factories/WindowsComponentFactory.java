/*
 * Builds Swing components styled for Windows by giving most containers and views the shared
 * component background. Tables and tree tables also get a row highlight under the mouse.
 * createControlBorder chooses the border kind: equal sides give a coloured line border, unequal
 * sides give only empty padding. init registers default fonts, tool tip styling and background
 * colours with the UIManager on top of the base settings.
 */
package at.faw.alfresco.ezuno.application.ui.factories;

import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.swing.SortableTreeTableModel;
import at.faw.swing.XFrame;
import at.faw.swing.XSearchField;
import at.faw.swing.XTable;
import at.faw.swing.XToolBar;
import at.faw.swing.XTree;
import at.faw.swing.XTreeTable;

import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.table.ColumnFactory;

/**
 * Component factory for windows.
 * 
 */
public class WindowsComponentFactory extends ComponentFactory {

    public WindowsComponentFactory() {
        super();
    }

    @Override
    public void init() {
        super.init();
        
        // Text areas take the default font of a freshly created text field, so both kinds of text
        // input look the same.
        UIManager.put("TextArea.font", new JTextField().getFont());
        
        // Tooltips
        UIManager.put("ToolTip.background", getComponentBackground());
        // All four sides are 1, so this is a 1-pixel line border in the control border colour.
        UIManager.put("ToolTip.border", createControlBorder(1, 1, 1, 1));
        
        UIManager.put("OptionPane.background", getComponentBackground());
        UIManager.put("Panel.background", getComponentBackground());
    }
    
    @Override
    public XToolBar createToolBar(int orientation) {
        XToolBar toolbar = super.createToolBar(orientation);
        // Without opaque, the background colour set next would not be painted.
        toolbar.setOpaque(true);
        toolbar.setBackground(getComponentBackground());
        
        return toolbar;
    }
    
    @Override
    public XFrame createFrame() {
        XFrame frame = super.createFrame();
        // The background goes on the content pane, because that pane covers the frame's visible
        // area.
        frame.getContentPane().setBackground(getComponentBackground());
        
        return frame;
    }
    
    @Override
    public XToolBar createToolBar() {
        XToolBar toolbar = super.createToolBar();
        toolbar.setOpaque(true);
        toolbar.setBackground(getComponentBackground());
        
        return toolbar;
    }

    @Override
    public JPanel createPanel(LayoutManager layoutManager) {
        JPanel panel = super.createPanel(layoutManager);
        panel.setOpaque(true);
        panel.setBackground(getComponentBackground());

        return panel;
    }

    @Override
    public JTabbedPane createTabbedPane() {
        JTabbedPane tabbedPane = super.createTabbedPane();
        tabbedPane.setBackground(getComponentBackground());
        tabbedPane.setOpaque(true);

        return tabbedPane;
    }

    @Override
    public XTree createTree(TreeModel model) {
        XTree tree = super.createTree(model);
        tree.setBackground(getComponentBackground());

        return tree;
    }

    @Override
    public XTable createTable(TableModel model, ColumnFactory columnFactory) {
        XTable table = super.createTable(model, columnFactory);
        // Only the row under the mouse is tinted, and only its background. The tint is dark gray
        // under a dark theme and light gray otherwise.
        Highlighter hoverHighlighter = new ColorHighlighter(HighlightPredicate.ROLLOVER_ROW,
                Theme.isDark() ? Colors.VERY_DARK_GRAY : Colors.VERY_LIGHT_GRAY, null);
        table.addHighlighter(hoverHighlighter);
        table.setBackground(getComponentBackground());

        return table;
    }

    @Override
    public XTreeTable createTreeTable(SortableTreeTableModel model) {
        XTreeTable table = super.createTreeTable(model);
        Highlighter hoverHighlighter = new ColorHighlighter(HighlightPredicate.ROLLOVER_ROW,
                Theme.isDark() ? Colors.VERY_DARK_GRAY : Colors.VERY_LIGHT_GRAY, null);
        table.addHighlighter(hoverHighlighter);
        table.setBackground(getComponentBackground());

        return table;
    }

    @Override
    public XSearchField createFilterField(String prompt, String description) {
        XSearchField field = super.createFilterField(prompt, description);
        // The sides are unequal (4,0,4,0), so createControlBorder returns 4 pixels of empty
        // padding above and below, with no visible line.
        field.setBorder(createControlBorder(4, 0, 4, 0));
        
        return field;
    }

    @Override
    public Border createControlBorder(int top, int left, int bottom, int right) {
        // For example, (1,1,1,1) gives a 1-pixel matte line in the control border colour, while
        // (4,0,4,0) falls through to the empty border.
        if (top == left && left == bottom && bottom == right) {
            return BorderFactory.createMatteBorder(top, left, bottom, right, getControlBorderColor());
        }
        
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }
    
}
