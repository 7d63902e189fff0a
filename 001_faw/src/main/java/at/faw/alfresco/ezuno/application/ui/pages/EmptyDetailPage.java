/*
 * Supplies a blank detail page: its control is an empty panel from the component factory, and with
 * nothing to edit it always reports itself as not dirty.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Detail page without content.
 */
public class EmptyDetailPage extends BaseViewComponent implements DetailPage {

    /**
     * A single shared instance, reused wherever an empty page is needed.
     */
    public static final EmptyDetailPage INSTANCE = new EmptyDetailPage();

    @Override
    protected JComponent createControl() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        JPanel panel = componentFactory.createPanel();
        return panel;
    }

    @Override
    public boolean isDirty() {
        return false;
    }
}
