/*
 * Holds at most one page at a time. Adding a page replaces everything in the panel with the page's
 * control in the center and a header on top. The header can carry the page title and the page's
 * toolbar. Removing clears the panel whichever page is passed.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SinglePageContainer extends BaseViewComponent implements PageContainer {

    /**
     * Checked on each addPage, so changing it affects only pages added afterwards.
     */
    private boolean showPageTitle;

    public void setShowPageTitle(boolean showPageTitle) {
        this.showPageTitle = showPageTitle;
    }

    public boolean isShowPageTitle() {
        return showPageTitle;
    }

    @Override
    public void addPage(Page page) {
        JComponent container = getControl();
        Component content = page.getControl();
        // Dropping the old children first is what keeps the container to a single page.
        container.removeAll();
        container.add(content, BorderLayout.CENTER);
        PageDescriptor pageDescriptor = page.getPageDescriptor();
        JLabel titleLabel = new JLabel(pageDescriptor.getName(), pageDescriptor.getIcon(), SwingConstants.LEADING);
        JComponent toolBarComponent = page.getPageToolBar();
        JPanel top = buildHeader(titleLabel, toolBarComponent);
        if (top != null) {
            container.add(top, BorderLayout.NORTH);
        }
        // Revalidate and repaint after swapping children, so that Swing lays out and redraws the
        // new content.
        container.revalidate();
        container.repaint();
    }

    @Override
    public void removePage(Page page) {
        JComponent container = getControl();
        container.removeAll();
        container.revalidate();
        container.repaint();
    }

    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel panel = factory.createPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());
        return panel;
    }

    /**
     * Puts the title to the west and the toolbar in the center, each in its own padded panel. The
     * first border argument is 1 only when at least one part was added. For example, a hidden
     * title and a null toolbar give an empty header with that argument 0.
     */
    private JPanel buildHeader(JLabel label, JComponent toolBarComponent) {
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel headerPanel = factory.createPanel(new BorderLayout());
        if (isShowPageTitle()) {
            JPanel headingPanel = factory.createHeaderPanel(new BorderLayout());
            headingPanel.setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 5));
            label.setOpaque(false);
            headingPanel.add(label, BorderLayout.CENTER);
            headerPanel.add(headingPanel, BorderLayout.WEST);
        }
        if (toolBarComponent != null) {
            JComponent toolBarContainer = factory.createPanel(new BorderLayout());
            toolBarContainer.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
            toolBarContainer.add(toolBarComponent, BorderLayout.CENTER);
            headerPanel.add(toolBarContainer, BorderLayout.CENTER);
        }
        factory.setControlBorder(headerPanel, ((headerPanel.getComponentCount() > 0) ? 1 : 0), 0, 1, 0);
        return headerPanel;
    }

}
