/*
 * Shows a fixed not-found message, a centered label whose text and icon come from the page's
 * resource map, as a read-only detail page that is never dirty.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Page that displays no-document-found message as page content.
 */
public class DocumentNotFoundDetailPage extends BaseViewComponent implements DetailPage {

    /**
     * A single shared instance, so callers reuse one page object instead of creating new ones.
     */
    public static final DocumentNotFoundDetailPage INSTANCE = new DocumentNotFoundDetailPage();

    @Override
    protected JComponent createControl() {
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        JPanel panel = componentFactory.createPanel(new BorderLayout());


        JLabel l = new JLabel();
        ResourceMap resources = getResourceMap();
        l.setText(resources.getString("document.notFound.text"));
        l.setIcon(resources.getIcon("document.notFound.icon"));
        l.setHorizontalAlignment(JLabel.CENTER);

        panel.add(l, BorderLayout.CENTER);

        // Keeps the label at least 100 by 100 pixels when the layout shrinks the panel.
        Dimension d = new Dimension(100, 100);
        l.setMinimumSize(d);

        return panel;
    }

    @Override
    public boolean isDirty() {
        return false;
    }
}
