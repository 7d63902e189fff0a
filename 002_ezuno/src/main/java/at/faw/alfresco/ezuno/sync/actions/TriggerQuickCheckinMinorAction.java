/*
 * Sends a minor quick checkin command for a checked-out document through the command service, with
 * the resolved recipient and the current user as sender. When the action runs on a working copy,
 * the command names the original node instead; only the last token differs from the major variant.
 */
package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A very simple action which triggers a minor quick checkin command for a
 * checked out node.
 */
public class TriggerQuickCheckinMinorAction extends AbstractCommandAction {
    private static final Log logger = LogFactory.getLog(TriggerQuickCheckinMinorAction.class);
    private NodeService nodeService;
    private CheckOutCheckInService checkoutCheckInService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setCheckoutCheckInService(CheckOutCheckInService checkoutCheckInService) {
        this.checkoutCheckInService = checkoutCheckInService;
    }

    /**
     * Only existing nodes which are checked out or are working copies go on. Sends "QUICKCHECKIN <nodeRef>
     * MINOR" to the recipient.
     */
    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
        NodeRef nodeRef = actionedUponNodeRef;
        if(!nodeService.exists(nodeRef)) {
            return;
        } else if(!checkoutCheckInService.isCheckedOut(nodeRef) && !checkoutCheckInService.isWorkingCopy(nodeRef)) {
            return;
        }

        if(checkoutCheckInService.isWorkingCopy(nodeRef)) {
            // Example: run on working copy W of original O, getCheckedOut gives O and the command
            // becomes "QUICKCHECKIN O MINOR".
            nodeRef = checkoutCheckInService.getCheckedOut(nodeRef);
            if(logger.isDebugEnabled()) {
                logger.debug("Used original node ref " + nodeRef + " for private working copy node ref " + actionedUponNodeRef);
            }
        }

        // If no original is found for a working copy, nothing is sent.
        if(nodeRef != null) {
            StringBuilder sb = new StringBuilder("QUICKCHECKIN");
            sb.append(" ");
            sb.append(toNodeRef(nodeRef));
            sb.append(" ");
            sb.append("MINOR");

            getCommandService().execute(sb.toString(), getRecipient(action));
        }
    }

    @Override
    public void init() {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "checkoutCheckInService", checkoutCheckInService);

        super.init();
    }
}
