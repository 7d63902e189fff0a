/*
 * Stand-in: org.alfresco.cmis.client.impl.AlfrescoObjectFactoryImpl of the Alfresco OpenCMIS
 * extension, for OpenCMIS 1.1 (the only served version, 0.3, cannot be loaded beside it).
 */
package org.alfresco.cmis.client.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.client.runtime.repository.ObjectFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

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

    /**
     * An object type id in the Alfresco style, "type,aspect,aspect" (e.g. "I:app:filelink,P:cm:titled"),
     * names the type and the aspects to add: the aspects go to cmis:secondaryObjectTypeIds.
     */
    @Override
    public Properties convertProperties(Map<String, ?> properties, ObjectType type,
            Collection<SecondaryType> secondaryTypes, Set<Updatability> updatabilityFilter) {
        Object typeId = properties == null ? null : properties.get(PropertyIds.OBJECT_TYPE_ID);
        if (!(typeId instanceof String) || !((String) typeId).contains(",")) {
            return super.convertProperties(properties, type, secondaryTypes, updatabilityFilter);
        }
        String[] ids = ((String) typeId).split(",");
        Map<String, Object> split = new LinkedHashMap<>(properties);
        split.put(PropertyIds.OBJECT_TYPE_ID, ids[0].trim());
        Set<String> aspects = new LinkedHashSet<>();
        Object current = properties.get(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
        if (current instanceof Collection) {
            for (Object id : (Collection<?>) current) {
                aspects.add(id.toString());
            }
        }
        for (int i = 1; i < ids.length; i++) {
            aspects.add(ids[i].trim());
        }
        split.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, new ArrayList<>(aspects));
        return super.convertProperties(split, type, secondaryTypes, updatabilityFilter);
    }
}
