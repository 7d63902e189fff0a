/*
 * Looks up CMIS property accessors by id, trying accessors registered here first and falling back
 * to the inherited runtime mapping. A registered accessor therefore replaces the built-in one with
 * the same name.
 */
package at.faw.alfresco.ezuno.cmis.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.opencmis.dictionary.CMISPropertyAccessor;
import org.alfresco.opencmis.mapping.RuntimePropertyAccessorMapping;

public class DefaultPropertyAccessorMapping extends RuntimePropertyAccessorMapping {

    private Map<String, CMISPropertyAccessor> propertyAccessors;

    public DefaultPropertyAccessorMapping() {
        this.propertyAccessors = new HashMap<>();
    }

    @Override
    public CMISPropertyAccessor getPropertyAccessor(String propertyId) {
        CMISPropertyAccessor property = propertyAccessors.get(propertyId);
        if (property == null) {
            property = super.getPropertyAccessor(propertyId);
        }

        return property;
    }

    protected void registerPropertyAccessor(CMISPropertyAccessor propertyAccessor) {
        // Keys by the accessor's name. A later accessor with the same name replaces an earlier
        // one.
        propertyAccessors.put(propertyAccessor.getName(), propertyAccessor);
    }

    public void setPropertyAccessors(List<CMISPropertyAccessor> propertyAccessors) {
        // A null list registers nothing. Earlier entries are kept, because the map is never
        // cleared.
        if (propertyAccessors != null) {
            for (CMISPropertyAccessor propertyAccessor : propertyAccessors) {
                registerPropertyAccessor(propertyAccessor);
            }
        }
    }
}
