/*
 * Resolves whom a synchronization action targets from its optional "recipient" parameter and
 * supplies message-bundle labels for parameter names the base class cannot label.
 */
package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang3.StringUtils;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Abstract base class for all synchronization actions.
 */
public abstract class AbstractAction extends ActionExecuterAbstractBase {
    /**
     * The name of the "recipient" parameter.
     */
    public static final String PARAM_RECIPIENT = "recipient";

    /**
     * Matched ignoring case by getRecipient and turned into a null recipient.
     */
    public static final String RECIPIENT_EVERYONE = "everyone";

    protected String toNodeRef(NodeRef nodeRef) {
        return nodeRef.toString();
    }

    /**
     * Blank or missing yields the current fully authenticated user, "everyone" in any letter case
     * yields null, and any other value is returned unchanged; for example "Everyone" becomes null
     * and "" becomes the authenticated user's name.
     */
    protected String getRecipient(Action action) {
        String recipient = (String) action.getParameterValue(PARAM_RECIPIENT);
        if(StringUtils.isBlank(recipient)) {
            recipient = AuthenticationUtil.getFullyAuthenticatedUser();
        } else if(StringUtils.equalsIgnoreCase(recipient, RECIPIENT_EVERYONE)) {
            recipient = null;
        }

        return recipient;
    }

    protected String getParamDisplayLabel(String paramName) {
        String label = super.getParamDisplayLabel(paramName);
        // Falls back to the key "<paramName>.display-label", for example
        // "recipient.display-label".
        if(label == null) {
            label = I18NUtil.getMessage(new StringBuilder().append(paramName).append(".").append("display-label").toString());
        }

        return label;
    }
}
