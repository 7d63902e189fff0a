/*
 * Builds Swing components styled for OS X by adjusting what the base factory creates. Tables, tree
 * tables and lists get a zebra-stripe highlighter whose colour comes from the component background
 * and the current theme. Tool bars tag every button added to them as a tool bar button. The tool
 * tip background is registered with the UIManager during init, after the base factory's own setup.
 */
package at.faw.alfresco.ezuno.application.ui.factories;

import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.swing.SortableTreeTableModel;
import at.faw.swing.XList;
import at.faw.swing.XTable;
import at.faw.swing.XToolBar;
import at.faw.swing.XTreeTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.table.ColumnFactory;

/**
 * Component factory for OS X.
 * 
 */
public class MacComponentFactory extends ComponentFactory {

	public MacComponentFactory() {
		super();
	}

	@Override
	public void init() {
		// The base setup runs first, so the tool tip colour set below is not overwritten by it.
		super.init();

        // Tooltips
        UIManager.put("ToolTip.background", getComponentBackground());
	}

    @Override
    public XToolBar createToolBar(int orientation) {
        // This tool bar is built here directly instead of through super.createToolBar, because the
        // anonymous subclass must intercept addImpl.
        XToolBar toolbar = new XToolBar(orientation) {
            private static final long serialVersionUID = 1L;
            
            /** {@inheritDoc} */
            @Override
            protected void addImpl(Component comp, Object constraints, int index) {
                // Every Container.add overload ends in addImpl, so each button gets the client
                // property however it is added; other components pass through untouched.
                if (comp instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) comp;
                    button.putClientProperty("JButton.buttonType", "toolbar");
                }

                super.addImpl(comp, constraints, index);
            }
        };
        
        // A fixed tool bar that highlights buttons under the mouse.
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
         
        return toolbar;
    }

	@Override
    public JPanel createHeaderPanel(LayoutManager layoutManager) {
        JPanel panel = createPanel(layoutManager);
        // Unlike a plain panel from createPanel, a header panel paints its own background.
        panel.setOpaque(true);
        
        return panel;
    }

    @Override
	public XTable createTable(TableModel model, ColumnFactory columnFactory) {
		XTable table = super.createTable(model, columnFactory);
        table.addHighlighter(createStrippingHighlighter());
		// Resizing a column takes the width from the columns to its right, so the table keeps its
		// total width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		
		return table;
	}

	@Override
	public XTreeTable createTreeTable(SortableTreeTableModel model) {
		XTreeTable table = super.createTreeTable(model);
        table.addHighlighter(createStrippingHighlighter());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		
		return table;
	}
	
	@Override
    public XList createList(ListModel<?> model) {
	    XList list = super.createList(model);
        list.addHighlighter(createStrippingHighlighter());
	    
	    return list;
	}

    /**
     * Returns a background-only highlighter for even rows, 5% off the component background:
     * brighter under a dark theme, darker otherwise.
     */
    protected Highlighter createStrippingHighlighter() {
        Color color = Theme.isDark() ? Colors.brighter(getComponentBackground(), 0.95)
                : Colors.darker(getComponentBackground(), 0.95);

        // A null foreground leaves the text colour of striped rows unchanged.
        return new ColorHighlighter(HighlightPredicate.EVEN, color, null) {
            @Override
            protected void applyBackground(Component renderer, ComponentAdapter adapter) {
                // special case for lists using wrapping to prevent
                // rows/colums being colored mixed
                JComponent comp = adapter.getComponent();
                // In a wrapping list, even indices do not line up with visual rows. With three
                // items per row, indices 0 and 2 would be striped and 1 would not, so only lists
                // with VERTICAL orientation get stripes.
                if (comp instanceof JList) {
                    JList list = (JList) comp;
                    if (list.getLayoutOrientation() == JList.VERTICAL) {
                        super.applyBackground(renderer, adapter);
                    }
                } else {
                    super.applyBackground(renderer, adapter);
                }
            }
        };
    }

}
