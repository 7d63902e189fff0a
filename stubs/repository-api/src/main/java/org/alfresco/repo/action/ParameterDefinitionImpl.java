/*
 * Stand-in: the repository's action parameter definition (the repository host is not served).
 */
package org.alfresco.repo.action;

import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.namespace.QName;

/**
 * Holds no multi-valued flag or parameter constraint name, unlike the repository's class, which
 * offers constructors taking them.
 */
public class ParameterDefinitionImpl implements ParameterDefinition {

    private final String name;
    private final QName type;
    private final boolean mandatory;
    private final String displayLabel;

    public ParameterDefinitionImpl(String name, QName type, boolean mandatory, String displayLabel) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.displayLabel = displayLabel;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public QName getType() {
        return type;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public String getDisplayLabel() {
        return displayLabel;
    }
}
