/*
 * Stand-in: the repository's action executer base (the repository host is not served). Its bean name is the action
 * name; init() collects the parameter definitions, whose labels come from the message bundles as
 * "<action>.<param>.display-label"; execute(...) runs the action on a node, checking mandatory parameters.
 */
package org.alfresco.repo.action.executer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.extensions.surf.util.I18NUtil;

public abstract class ActionExecuterAbstractBase implements BeanNameAware {

    private String name;
    private boolean publicAction = true;
    private List<ParameterDefinition> parameterDefinitions;

    @Override
    public void setBeanName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPublicAction(boolean publicAction) {
        this.publicAction = publicAction;
    }

    public boolean isPublicAction() {
        return publicAction;
    }

    public void init() {
        List<ParameterDefinition> definitions = new ArrayList<>();
        addParameterDefinitions(definitions);
        parameterDefinitions = Collections.unmodifiableList(definitions);
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public String getTitle() {
        return I18NUtil.getMessage(name + ".title");
    }

    public String getDescription() {
        return I18NUtil.getMessage(name + ".description");
    }

    /**
     * Runs the action on the node; mandatory parameters must have values.
     */
    public void execute(Action action, NodeRef actionedUponNodeRef) {
        if (parameterDefinitions != null) {
            for (ParameterDefinition definition : parameterDefinitions) {
                if (definition.isMandatory() && action.getParameterValue(definition.getName()) == null) {
                    throw new AlfrescoRuntimeException("Parameter " + definition.getName() + " of action " + name + " is mandatory");
                }
            }
        }
        executeImpl(action, actionedUponNodeRef);
    }

    protected abstract void executeImpl(Action action, NodeRef actionedUponNodeRef);

    protected abstract void addParameterDefinitions(List<ParameterDefinition> paramList);

    /**
     * Null when the bundles hold no label for this action's parameter.
     */
    protected String getParamDisplayLabel(String paramName) {
        return I18NUtil.getMessage(name + "." + paramName + ".display-label");
    }
}
