/*
 * Holds the CommandService that command-sending actions use and declares their single optional
 * text parameter, the recipient; init fails when the service was not injected.
 */
package at.faw.alfresco.ezuno.sync.actions;

import at.faw.alfresco.ezuno.sync.CommandService;

import java.util.List;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.util.PropertyCheck;

/**
 * An abstract action that uses the {@link CommandService} to execute actions on
 * remote clients.
 *
 */
public abstract class AbstractCommandAction extends AbstractAction {

    private CommandService commandService;

    public void setCommandService(CommandService commandService) {
        this.commandService = commandService;
    }

    protected CommandService getCommandService() {
        return commandService;
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        // false makes the parameter optional, so a missing value ends up as the current user
        // through getRecipient.
        paramList.add(new ParameterDefinitionImpl(PARAM_RECIPIENT, DataTypeDefinition.TEXT,
                false, getParamDisplayLabel(PARAM_RECIPIENT)));
    }

    @Override
    public void init() {
        // Subclasses check their own properties and then call this, so every check runs before the
        // base initialization.
        PropertyCheck.mandatory(this, "commandService", commandService);

        super.init();
    }
}
