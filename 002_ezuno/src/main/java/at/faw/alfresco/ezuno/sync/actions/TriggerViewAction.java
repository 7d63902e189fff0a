/*
 * Builds a VIEW command for an existing node and sends it through the inherited command service to
 * the recipient that the inherited helper takes from the action. The command may end with a page
 * number read from the action's optional page parameter. That parameter is declared alongside
 * whatever parameters the superclass defines. init requires the node service before delegating to
 * the superclass check.
 */
package at.faw.alfresco.ezuno.sync.actions;

import java.util.List;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * Action that requests a VIEW of the node via the command service,
 * optionally at a given page.
 * 
 */
public class TriggerViewAction extends AbstractCommandAction
{
    public static final String PARAM_PAGE = "page";
    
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
        sb.append("VIEW");
        sb.append(" ").append(toNodeRef(nodeRef));
        
        // The parameter is declared as INT, so its value is read as an Integer. When it is absent
        // the command ends after the node part; page 3 gives "VIEW <node> 3".
        Integer page = (Integer) action.getParameterValue(PARAM_PAGE);
        if (page != null)
        {
            sb.append(" ").append(page.intValue());
        }

        getCommandService().execute(sb.toString(), getRecipient(action));
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList)
    {
        super.addParameterDefinitions(paramList);
        paramList.add(new ParameterDefinitionImpl(
                PARAM_PAGE,
                DataTypeDefinition.INT,
                false,
                getParamDisplayLabel(PARAM_PAGE)));
    }

    @Override
    public void init()
    {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        super.init();
    }
}
