/*
 * Stand-in: the repository's action parameter definition (the repository host is not served).
 */
package org.alfresco.service.cmr.action;

import org.alfresco.service.namespace.QName;

public interface ParameterDefinition {

    String getName();

    QName getType();

    boolean isMandatory();

    String getDisplayLabel();
}
