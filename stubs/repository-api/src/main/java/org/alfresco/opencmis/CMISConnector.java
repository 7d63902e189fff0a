/*
 * Stand-in: the repository's CMIS connector, holding the activity poster and the property accessor mapping the CMIS
 * layer uses (the repository host is not served).
 */
package org.alfresco.opencmis;

import org.alfresco.opencmis.mapping.RuntimePropertyAccessorMapping;

public class CMISConnector {

    private CmisActivityPoster activityPoster;
    private RuntimePropertyAccessorMapping propertyAccessorMapping;

    public void setActivityPoster(CmisActivityPoster activityPoster) {
        this.activityPoster = activityPoster;
    }

    public CmisActivityPoster getActivityPoster() {
        return activityPoster;
    }

    public void setPropertyAccessorMapping(RuntimePropertyAccessorMapping propertyAccessorMapping) {
        this.propertyAccessorMapping = propertyAccessorMapping;
    }

    public RuntimePropertyAccessorMapping getPropertyAccessorMapping() {
        return propertyAccessorMapping;
    }
}
