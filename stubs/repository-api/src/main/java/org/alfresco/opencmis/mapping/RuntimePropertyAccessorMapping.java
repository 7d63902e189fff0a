/*
 * Stand-in: the CMIS layer's property accessors by property id (the repository host is not served). By default it
 * knows cmis:path.
 */
package org.alfresco.opencmis.mapping;

import org.alfresco.opencmis.CMISConnector;
import org.alfresco.opencmis.dictionary.CMISPropertyAccessor;
import org.alfresco.service.ServiceRegistry;

public class RuntimePropertyAccessorMapping {

    private ServiceRegistry serviceRegistry;
    private CMISConnector cmisConnector;

    public RuntimePropertyAccessorMapping() {
    }

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public void setCmisConnector(CMISConnector cmisConnector) {
        this.cmisConnector = cmisConnector;
    }

    /**
     * Null for a property id without accessor.
     */
    public CMISPropertyAccessor getPropertyAccessor(String propertyId) {
        if ("cmis:path".equals(propertyId) && serviceRegistry != null) {
            return new PathProperty(serviceRegistry, cmisConnector);
        }
        return null;
    }
}
