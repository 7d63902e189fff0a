/*
 * For any existing node, checked out or not, sends "PREVIEW <nodeRef>" to the resolved recipient
 * through the command service, with the current user as sender.
 */
package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * A very simple action which triggers a "preview" using the command service.
 *
 * @see TriggerInboxAction
 */
public class TriggerPreviewAction extends AbstractCommandAction {

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
        NodeRef nodeRef = actionedUponNodeRef;
        if(!nodeService.exists(nodeRef)) {
            return;
        }

        StringBuilder sb = new StringBuilder("PREVIEW");
        sb.append(" ");
        sb.append(toNodeRef(nodeRef));

        // With "everyone" the recipient is null and is passed on as is.
        getCommandService().execute(sb.toString(), getRecipient(action));
    }

    @Override
    public void init() {
        PropertyCheck.mandatory(this, "nodeService", nodeService);

        super.init();
    }
}
