/*
 * Stand-in: org.alfresco.cmis.client.impl.AlfrescoDocumentImpl of the Alfresco OpenCMIS extension,
 * for OpenCMIS 1.1 (the only served version, 0.3, cannot be loaded beside it). Only the
 * constructor and the aspects the client uses.
 */
package org.alfresco.cmis.client.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.alfresco.cmis.client.AlfrescoAspects;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.runtime.DocumentImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * A CMIS document whose aspects are its secondary types.
 */
public class AlfrescoDocumentImpl extends DocumentImpl implements AlfrescoAspects {

    private static final long serialVersionUID = 1L;

    public AlfrescoDocumentImpl(SessionImpl session, ObjectType objectType, ObjectData objectData, OperationContext context) {
        super(session, objectType, objectData, context);
    }

    @Override
    public Collection<ObjectType> getAspects() {
        return getSecondaryTypes() == null ? new ArrayList<>() : new ArrayList<>(getSecondaryTypes());
    }
}
