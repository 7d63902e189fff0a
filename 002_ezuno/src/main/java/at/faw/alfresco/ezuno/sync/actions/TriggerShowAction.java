package at.faw.alfresco.ezuno.sync.actions;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * Action that requests a SHOW of the node via the command service.
 * 
 */
public class TriggerShowAction extends AbstractCommandAction
{
    private NodeService nodeService;
    
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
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

        StringBuilder sb = new StringBuilder(128);
        sb.append("SHOW");
        sb.append(" ").append(toNodeRef(nodeRef));

        getCommandService().execute(sb.toString(), getRecipient(action));
    }

    @Override
    public void init()
    {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        super.init();
    }
}
