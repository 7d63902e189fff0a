/*
 * Pairs a layout definition string with the application type it applies to;
 * DashboardGroup.setLayouts files each instance in its map under that type.
 */
package at.faw.alfresco.ezuno.application.dashboard;

import at.faw.application.support.ApplicationType;

public class DashboardLayout {

    private String              layout = "(ROW (LEAF name=left) (LEAF name=right weight=1.0))";
    private ApplicationType applicationType;

    /**
     * Every new instance starts as the default-type layout, so call setApplicationType afterwards
     * to target another type.
     */
    public DashboardLayout(String layout) {
        setLayout(layout);
        setApplicationType(ApplicationType.DEFAULT);
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getLayout() {
        return layout;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }
}
