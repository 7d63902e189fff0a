/*
 * Sends a cancel-checkout command for a working copy: for an existing working copy it builds
 * "CANCEL_CHECKOUT <nodeRef>" and passes it with the resolved recipient to the command service,
 * which makes the current user the sender.
 */
package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * A very simple action which triggers a "cancel checkout" command for a working
 * copy.
 */
public class TriggerCancelCheckoutAction extends AbstractCommandAction {
    private NodeService nodeService;
    private CheckOutCheckInService checkoutCheckInService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setCheckoutCheckInService(CheckOutCheckInService checkoutCheckInService) {
        this.checkoutCheckInService = checkoutCheckInService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
        NodeRef nodeRef = actionedUponNodeRef;
        // Missing nodes and nodes that are not working copies are skipped silently; unlike the
        // quick checkin actions, the working copy's own reference is sent.
        if(!nodeService.exists(nodeRef)) {
            return;
        } else if(!checkoutCheckInService.isWorkingCopy(nodeRef)) {
            return;
        }

        StringBuilder sb = new StringBuilder("CANCEL_CHECKOUT");
        sb.append(" ");
        sb.append(toNodeRef(nodeRef));

        // A null recipient from "everyone" is passed on unchanged.
        getCommandService().execute(sb.toString(), getRecipient(action));
    }

    @Override
    public void init() {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "checkoutCheckInService", checkoutCheckInService);

        super.init();
    }
}
