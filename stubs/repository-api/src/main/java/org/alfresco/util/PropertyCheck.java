/*
 * Stand-in: the repository's mandatory-property check (the repository host is not served).
 */
package org.alfresco.util;

import org.alfresco.error.AlfrescoRuntimeException;

public final class PropertyCheck {

    private PropertyCheck() {
    }

    /**
     * Throws when value is null; target names the bean (a name or the bean itself).
     */
    public static void mandatory(Object target, String propertyName, Object value) {
        if (value == null) {
            throw new AlfrescoRuntimeException("Property '" + propertyName + "' of '" + target + "' must be set");
        }
    }
}
