package at.faw.alfresco.ezuno.application.ui.components;

import javax.swing.Icon;

/**
 * <p>The {@link DashboardComponent} offers functionality for view components displayed in the {@link ContentArea}.
 */
public interface DashboardComponent extends ViewComponent
{
    /** @return the identifier of the component for use in the dashboard layout */
    public String getId();
    
    /** @return the group identifier */
    String getGroupId();
    
    /** @return the location identifier */
    String getLocationId();
    
    /** @return the name of the component */
    public String getName();
    
    /** @return the icon for this component */
    public Icon getIcon();
    
    /**
     * Refreshes the content of this component
     */
    public void refresh();
}
