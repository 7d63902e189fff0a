/*
 * Stand-in: the repository's action instance: the action name and its parameter values (the repository host is not
 * served).
 */
package org.alfresco.repo.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.action.Action;

public class ActionImpl implements Action {

    private final String actionDefinitionName;
    private final Map<String, Serializable> parameterValues = new HashMap<>();

    public ActionImpl(String actionDefinitionName) {
        this.actionDefinitionName = actionDefinitionName;
    }

    public String getActionDefinitionName() {
        return actionDefinitionName;
    }

    public void setParameterValue(String name, Serializable value) {
        parameterValues.put(name, value);
    }

    @Override
    public Serializable getParameterValue(String name) {
        return parameterValues.get(name);
    }
}
