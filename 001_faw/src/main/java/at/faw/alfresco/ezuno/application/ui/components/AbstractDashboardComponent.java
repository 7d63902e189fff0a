/*
 * Base for dashboard panels that frame subclass content with a titled header and an optional
 * toolbar. The id normally comes from the Spring bean name, and everything else depends on it. The
 * group and location are split from it, and the title, tooltip and icon fall back to resource keys
 * built from it. createControl puts together the header, the result of createContent and a border.
 * onCreate assigns a random id when none was set.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanNameAware;

public abstract class AbstractDashboardComponent extends BaseViewComponent implements DashboardComponent, BeanNameAware {

    private String id;
    private String name;
    private Icon icon;
    /**
     * Starts as light gray, so the look-and-feel colors in getHeaderBackground apply only after it
     * is set to null.
     */
    private Color headerBackground = Color.LIGHT_GRAY;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public String getGroupId() {
        // Takes the text before the first dot, so id home.left gives group home; an id without a
        // dot is returned whole.
        return StringUtils.substringBefore(getId(), ".");
    }

    @Override
    public String getLocationId() {
        // Takes the text after the first dot, so home.left gives location left; an id without a
        // dot gives an empty string.
        return StringUtils.substringAfter(getId(), ".");
    }

    public void setHeaderBackground(Color headerBackground) {
        this.headerBackground = headerBackground;
    }

    protected Color getHeaderBackground() {
        if (headerBackground != null) {
            return headerBackground;
        }

        // Falls back to the container title color from the UIManager, then to the internal frame
        // title color, which may also be null.
        Color c = UIManager.getColor("SinglePageContainer.activeTitleBackground");
        return c != null ? c : UIManager.getColor("InternalFrame.activeTitleBackground");
    }

    /**
     * Refreshing only notifies listeners that this component's actions may have changed.
     */
    @Override
    public void refresh() {
        // notify listeners that actions changed
        ActionSupport.fireActionsChanged(this);
    }

    /**
     * The header goes north and the result of createContent goes in the center. The outer 2-pixel
     * empty border spaces the framed panel from its neighbours.
     */
    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();

        // create base panel for toolbar and content
        JPanel panel = factory.createPanel(new BorderLayout());

        // add toolbar and heading
        JToolBar toolBar = createHeaderToolBar();
        JPanel header = buildHeader(createHeaderLabel(), toolBar);
        panel.add(header, BorderLayout.NORTH);

        // add content
        panel.add(createContent(), BorderLayout.CENTER);

        // add a border
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), factory.createControlBorder(1)));

        return panel;
    }

    /**
     * Create toolbar for header panel.
     * @return JToolBar or null.
     */
    protected JToolBar createHeaderToolBar() {
        // A subclass may return null here to drop the toolbar; buildHeader then adds only the
        // label.
        return ComponentFactory.getInstance().createToolBar();
    }

    /**
     * Create label for header panel.
     * @return JLabel.
     */
    protected JLabel createHeaderLabel() {
        ResourceMap resourceMap = BaseApplication.getInstance().getContext().getResourceMap();
        String id = getId();

        String name = getName();
        // An explicitly set name wins. Otherwise the resource key <id>.name is used, for example
        // sales.left.name for id sales.left.
        if (name == null) {
            name = resourceMap.getString(id + ".name");
        }

        String description = resourceMap.getString(id + ".description");

        Icon icon = getIcon();
        if (icon == null) {
            icon = resourceMap.getIcon(id + ".icon");
        }

        // trimToEmpty keeps a missing title from showing as null, and trimToNull turns a blank
        // description into no tooltip at all.
        JLabel label = new JLabel(StringUtils.trimToEmpty(name));
        label.setIcon(icon);
        label.setToolTipText(StringUtils.trimToNull(description));

        return label;
    }

    /**
     * Create actual dashboard content.
     * @return JComponent.
     */
    protected abstract JComponent createContent();

    /**
     * Build header panel.
     * @param label Label.
     * @param toolBar Toolbar.
     * @return JPanel.
     */
    private JPanel buildHeader(JLabel label, JToolBar toolBar) {
        ComponentFactory factory = ComponentFactory.getInstance();

        JPanel headingPanel = factory.createHeaderPanel(new BorderLayout());
        headingPanel.add(label, BorderLayout.WEST);
        headingPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 1));

        JPanel headerPanel = factory.createPanel(new BorderLayout());
        headerPanel.add(headingPanel, BorderLayout.CENTER);
        if (toolBar != null) {
            headerPanel.add(toolBar, BorderLayout.EAST);
        }
        // A one-pixel bottom border separates the header from the content below it.
        factory.setControlBorder(headerPanel, 0, 0, 1, 0);

        return headerPanel;
    }

    @Override
    @Required
    public void setBeanName(String name) {
        // Spring passes the bean name, which becomes the id, so the bean name decides the group,
        // the location and the resource keys.
        this.id = name;
    }

    @Override
    protected void onCreate() {
        // Components created outside Spring get a random UUID here. It contains no dot, so the
        // group is the whole id and the location is empty.
        if (id == null) {
            setId(UUID.randomUUID().toString());
        }
    }

}
