/*
 * Stand-in: org.alfresco.cmis.client.impl.AlfrescoUtils of the Alfresco OpenCMIS extension, which
 * the only served version (0.3) lacks. Only preparePropertiesForUpdate, which the client calls.
 */
package org.alfresco.cmis.client.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.PropertyIds;

/**
 * Helpers for Alfresco objects over CMIS 1.1.
 */
public final class AlfrescoUtils {

    private AlfrescoUtils() {
    }

    /**
     * Turns a property map written in the Alfresco style into one CMIS 1.1 accepts for an update.
     * cmis:objectTypeId cannot be updated: it is dropped, and the aspects it names after the type
     * ("I:app:filelink,P:cm:titled") go to cmis:secondaryObjectTypeIds instead. So does every aspect
     * of the given list that defines a property being set and is not a property of the type
     * itself. The secondary type ids are only written when there is an aspect to add; they then
     * hold the ids already in the map, followed by the added ones. All other properties are kept.
     *
     * @param properties the properties to update (not changed)
     * @param type the object's type
     * @param aspects the aspects (secondary types) known for the object, may be null
     * @return a new map with the properties to send
     */
    public static Map<String, Object> preparePropertiesForUpdate(Map<String, ?> properties, ObjectType type,
            Collection<? extends ObjectType> aspects) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (properties == null) {
            return result;
        }
        result.putAll(properties);

        Set<String> addAspects = new LinkedHashSet<>();
        Object typeValue = result.remove(PropertyIds.OBJECT_TYPE_ID);
        if (typeValue instanceof String) {
            String[] ids = ((String) typeValue).split(",");
            for (int i = 1; i < ids.length; i++) {
                String id = ids[i].trim();
                if (!id.isEmpty()) {
                    addAspects.add(id);
                }
            }
        }

        if (aspects != null) {
            for (String propertyId : result.keySet()) {
                if (isDefinedBy(type, propertyId)) {
                    continue;
                }
                for (ObjectType aspect : aspects) {
                    if (isDefinedBy(aspect, propertyId)) {
                        addAspects.add(aspect.getId());
                        break;
                    }
                }
            }
        }

        if (!addAspects.isEmpty()) {
            Set<String> secondary = new LinkedHashSet<>();
            Object current = result.get(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
            if (current instanceof Collection) {
                for (Object id : (Collection<?>) current) {
                    if (id != null) {
                        secondary.add(id.toString());
                    }
                }
            } else if (current instanceof String) {
                secondary.add((String) current);
            }
            secondary.addAll(addAspects);
            List<String> ids = new ArrayList<>(secondary);
            result.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, ids);
        }
        return result;
    }

    private static boolean isDefinedBy(ObjectType type, String propertyId) {
        return type != null && type.getPropertyDefinitions() != null
                && type.getPropertyDefinitions().containsKey(propertyId);
    }
}
