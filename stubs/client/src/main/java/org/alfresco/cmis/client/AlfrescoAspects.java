/*
 * Stand-in: org.alfresco.cmis.client.AlfrescoAspects of the Alfresco OpenCMIS extension. The only
 * served version (0.3) is built for OpenCMIS 0.x (its object classes need TransientCmisObject) and
 * cannot be loaded beside OpenCMIS 1.1. Only getAspects, which the client calls.
 */
package org.alfresco.cmis.client;

import java.util.Collection;

import org.apache.chemistry.opencmis.client.api.ObjectType;

/**
 * A CMIS object with Alfresco aspects.
 */
public interface AlfrescoAspects {

    /**
     * @return the aspects of the object; over CMIS 1.1 its secondary types
     */
    Collection<ObjectType> getAspects();
}
