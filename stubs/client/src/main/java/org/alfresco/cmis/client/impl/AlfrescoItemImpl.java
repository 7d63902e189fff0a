/*
 * Stand-in: org.alfresco.cmis.client.impl.AlfrescoItemImpl of the Alfresco OpenCMIS extension,
 * which the only served version (0.3) lacks. Only the constructor the client calls.
 */
package org.alfresco.cmis.client.impl;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.runtime.ItemImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * A CMIS item (base type cmis:item) as the Alfresco object factory creates it.
 */
public class AlfrescoItemImpl extends ItemImpl {

    private static final long serialVersionUID = 1L;

    public AlfrescoItemImpl(SessionImpl session, ObjectType objectType, ObjectData objectData, OperationContext context) {
        super(session, objectType, objectData, context);
    }
}
