package at.faw.alfresco.ezuno.application.dashboard;

import at.faw.application.support.ApplicationType;
import at.faw.application.support.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * The <code>DashboardGroup</code> represents a group in the layout of the {@link Dashboard}.
 * The {@link DashboardGroup} contains a name, an icon and a layout description per application type. The
 * <code>layout</code> contains the layout definition of the {@link DashboardGroup}.<br/>
 *
 */
public class DashboardGroup implements BeanNameAware, InitializingBean {

    /**
     * Returned by getLayout() when the current application type has no layout entry.
     */
    private static final String DEFAULT_LAYOUT = "(ROW (LEAF name=left) (LEAF name=right weight=1.0))";

    private String              id;

    private String              name;
    private Icon                icon;

    /**
     * Holds at most one layout per application type; adding another layout for the same type
     * replaces the earlier one.
     */
    private Map<ApplicationType, DashboardLayout> layouts;

    public DashboardGroup() {
        // The id starts as an empty string; setBeanName replaces it with the bean name.
        setId("");

        layouts = new HashMap<>();
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * @return the icon
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * @param layouts
     *            the {@link DashboardLayout}s to set
     */
    public void setLayouts(List<DashboardLayout> layouts) {
        // Entries are added to the existing map, which is not cleared first. The key is read from
        // each layout's application type when it is added, so changing a layout's type afterwards
        // does not move it to another key. When two layouts share a type, the later one wins.
        for (DashboardLayout layout : layouts) {
            this.layouts.put(layout.getApplicationType(), layout);
        }
    }

    /**
     * @param layout
     *            the layout definition to set for the default application type
     */
    public void setLayout(String layout) {
        // Replaces any layout stored under ApplicationType.DEFAULT.
        layouts.put(ApplicationType.DEFAULT, new DashboardLayout(layout));
    }

    public DashboardLayout getLayout(ApplicationType type) {
        // Returns null when no layout is registered for the type.
        return layouts.get(type);
    }

    /**
     * @return the layout
     */
    public String getLayout() {
        // Only the entry for the running application's type is looked up. If that entry is
        // missing, DEFAULT_LAYOUT is returned, even when a layout was set under
        // ApplicationType.DEFAULT.
        DashboardLayout layout = getLayout(Platform.getApplication());
        return (layout != null) ? layout.getLayout() : DEFAULT_LAYOUT;
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Creates a random id only if the id is still null after all properties have been set.
        if (this.id == null) {
            this.id = UUID.randomUUID().toString();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
     */
    @Override
    public void setBeanName(String name) {
        // The bean name overwrites any id set earlier.
        this.id = name;
    }
}
