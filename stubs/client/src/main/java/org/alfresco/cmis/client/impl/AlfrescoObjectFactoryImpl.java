/*
 * Stand-in: org.alfresco.cmis.client.impl.AlfrescoObjectFactoryImpl of the Alfresco OpenCMIS
 * extension, for OpenCMIS 1.1 (the only served version, 0.3, cannot be loaded beside it).
 */
package org.alfresco.cmis.client.impl;

import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.client.runtime.repository.ObjectFactoryImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;

/**
 * Object factory (session parameter org.apache.chemistry.opencmis.objectfactory.classname) that
 * creates documents and folders with aspects; other objects as OpenCMIS does.
 */
public class AlfrescoObjectFactoryImpl extends ObjectFactoryImpl {

    private static final long serialVersionUID = 1L;

    private Session session;

    @Override
    public void initialize(Session session, Map<String, String> parameters) {
        super.initialize(session, parameters);
        this.session = session;
    }

    @Override
    public CmisObject convertObject(ObjectData objectData, OperationContext context) {
        ObjectType type = objectData == null ? null : getTypeFromObjectData(objectData);
        if (type != null && type.getBaseTypeId() != null) {
            switch (type.getBaseTypeId()) {
            case CMIS_DOCUMENT:
                return new AlfrescoDocumentImpl((SessionImpl) session, type, objectData, context);
            case CMIS_FOLDER:
                return new AlfrescoFolderImpl((SessionImpl) session, type, objectData, context);
            default:
                break;
            }
        }
        return super.convertObject(objectData, context);
    }
}
