package at.faw.alfresco.ezuno.application.dashboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link Dashboard} represents the layout of an application. The {@link Dashboard} consists of a number of
 * {@link DashboardGroup}.
 */
public class Dashboard {

    /**
     * Starts as an empty mutable list, so a dashboard with no configured groups returns an empty
     * list, not null.
     */
    private List<DashboardGroup> groups = new ArrayList<>();

    /**
     * Stores the given list itself, so later changes to that list show up in this dashboard.
     */
    public void setGroups(List<DashboardGroup> groups) {
        this.groups = groups;
    }

    public List<DashboardGroup> getGroups() {
        return groups;
    }
}
