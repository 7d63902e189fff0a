package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * Action that requests a QUICKCHECKOUT of the node via the command service.
 * If the node is already checked out, nothing is done.
 * 
 */
public class TriggerQuickCheckoutAction extends AbstractCommandAction
{
    private NodeService nodeService;
    private CheckOutCheckInService checkoutCheckInService;
    
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    public void setCheckoutCheckInService(CheckOutCheckInService checkoutCheckInService)
    {
        this.checkoutCheckInService = checkoutCheckInService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef)
    {
        NodeRef nodeRef = actionedUponNodeRef;
        
        // Get the source node.  If it doesn't exist, do nothing.
        if (!nodeService.exists(nodeRef))
        {
            return;
        }
        
        if (checkoutCheckInService.isCheckedOut(nodeRef))
        {
            // The document is already checked out
        	return;
        }

        StringBuilder sb = new StringBuilder(128);
        sb.append("QUICKCHECKOUT");
        sb.append(" ").append(toNodeRef(nodeRef));

        getCommandService().execute(sb.toString(), getRecipient(action));
    }

    @Override
    public void init()
    {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "checkoutCheckInService", checkoutCheckInService);
        super.init();
    }
}
