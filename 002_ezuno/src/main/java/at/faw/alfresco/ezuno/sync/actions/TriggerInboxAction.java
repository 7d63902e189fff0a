/*
 * Writes review information straight onto an existing node instead of sending a command: the
 * reviewer is the resolved recipient and the originator the current fully authenticated user,
 * together with the current time and a review flag of true.
 */
package at.faw.alfresco.ezuno.sync.actions;

import at.faw.alfresco.ezuno.model.ContentModel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;

/**
 * A very simple action which marks a node for review by the recipient. The
 * review properties are stored on the node; the reviewable aspect is added if
 * the node doesn't have it yet.
 *
 * @see TriggerPreviewAction
 */
public class TriggerInboxAction extends AbstractAction {

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef nodeRef) {
        if(!nodeService.exists(nodeRef)) {
            return;
        }

        // Both branches write the same four values, so a property added to one must be added to
        // the other; with "everyone" the reviewer is stored as null.
        if(nodeService.hasAspect(nodeRef, ContentModel.ASPECT_REVIEWABLE)) {
            // no need to add the aspect
            nodeService.setProperty(nodeRef, ContentModel.PROP_REVIEWER, getRecipient(action));
            nodeService.setProperty(nodeRef, ContentModel.PROP_ORIGINATOR, getOriginator());
            nodeService.setProperty(nodeRef, ContentModel.PROP_REVIEW_DATE, new Date());
            nodeService.setProperty(nodeRef, ContentModel.PROP_REVIEW, Boolean.TRUE);
        } else {
            // add the aspect and set all properties
            Map<QName, Serializable> props = new HashMap<>();
            props.put(ContentModel.PROP_REVIEWER, getRecipient(action));
            props.put(ContentModel.PROP_ORIGINATOR, getOriginator());
            props.put(ContentModel.PROP_REVIEW_DATE, new Date());
            props.put(ContentModel.PROP_REVIEW, Boolean.TRUE);

            // Adding the aspect with the property map sets all four values in one call.
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_REVIEWABLE, props);
        }
    }

    protected String getReviewer(Action action) {
        return getRecipient(action);
    }

    /**
     * The originator is the fully authenticated user, not a run-as identity the action may be
     * executing under.
     */
    protected String getOriginator() {
        return AuthenticationUtil.getFullyAuthenticatedUser();
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        // Declared here because this class extends AbstractAction directly and so does not get the
        // recipient parameter of AbstractCommandAction.
        paramList.add(new ParameterDefinitionImpl(PARAM_RECIPIENT, DataTypeDefinition.TEXT,
                false, getParamDisplayLabel(PARAM_RECIPIENT)));
    }

    @Override
    public void init() {
        PropertyCheck.mandatory(this, "nodeService", nodeService);

        super.init();
    }
}
