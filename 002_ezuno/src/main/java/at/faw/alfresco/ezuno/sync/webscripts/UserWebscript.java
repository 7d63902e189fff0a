/*
 * Web script that looks up a person by the user name in the URL template and returns selected
 * profile properties plus an availability flag in the model. The special name ROLE_TICKET, matched
 * without regard to case, stands for the user authenticated for the current request. Missing names
 * and unknown people end in 404; other lookup failures become 500. The availability flag comes
 * from the command service, queried with the user name stored on the person node.
 */
package at.faw.alfresco.ezuno.sync.webscripts;

import at.faw.alfresco.ezuno.sync.CommandService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.StringUtils;

/**
 * A webscript that returns the user details for the given user.
 */
public class UserWebscript extends DeclarativeWebScript implements InitializingBean
{
    public static final String TICKET_USER = "ROLE_TICKET";

    private static final String USERNAME = "userName";
    private PersonService personService;
    private NodeService nodeService;
    private CommandService commandService;
    
    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setCommandService(CommandService commandService)
    {
        this.commandService = commandService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
        // get properties
        Map<String, String> vars = request.getServiceMatch().getTemplateVars();
        String userName = vars.get(USERNAME);
        // hasText rejects null, empty and whitespace-only names before any lookup.
        if (!StringUtils.hasText(userName))
        {
            throw new WebScriptException(404, "No user specified");
        }

        // determine whether the user is actually a logon ticket or not
        boolean ticketProvided = TICKET_USER.equalsIgnoreCase(userName);
        // A caller can ask for itself without knowing its own name; the name is replaced by the
        // fully authenticated user of this request.
        if (ticketProvided)
        {
            // use the user authenticated by the current ticket
            userName = AuthenticationUtil.getFullyAuthenticatedUser();
        }

        // get the person
        NodeRef userNodeRef = getPersonOrNull(userName);
        if (userNodeRef == null)
        {
            throw new WebScriptException(404, "User for " + userName + " not found");
        }
        
        // extract properties
        Map<QName, Serializable> properties = nodeService.getProperties(userNodeRef);
        
        // Done
        Map<String, Object> model = new HashMap<String, Object>();

        // The name is re-read from the person node, so the model and the availability query use
        // the stored spelling, not the one from the URL or ticket.
        userName = (String) properties.get(ContentModel.PROP_USERNAME);
        model.put(ContentModel.PROP_USERNAME.getLocalName(), userName);

        String firstName = (String) properties.get(ContentModel.PROP_FIRSTNAME);
        model.put(ContentModel.PROP_FIRSTNAME.getLocalName(), firstName);

        String lastName = (String) properties.get(ContentModel.PROP_LASTNAME);
        model.put(ContentModel.PROP_LASTNAME.getLocalName(), lastName);

        String email = (String) properties.get(ContentModel.PROP_EMAIL);
        model.put(ContentModel.PROP_EMAIL.getLocalName(), email);

        NodeRef homeFolder = (NodeRef) properties.get(ContentModel.PROP_HOMEFOLDER);
        // A person without a home folder gets an empty string, so the model never holds null for
        // this key.
        model.put(ContentModel.PROP_HOMEFOLDER.getLocalName(), homeFolder == null ? "" : homeFolder.toString());
        
        // The boolean is stored as a string, like the enabled flag the module script returns.
        model.put("available", String.valueOf(commandService.isAvailable(userName)));
        
        // done
        return model;
    }

    /**
     * Attempt to get a person NodeRef by username without failing on missing people.
     * 
     * @return Returns the person or null
     */
    protected NodeRef getPersonOrNull(String userName)
    {
        try
        {
            // The false argument keeps the person service from creating a missing person, so an
            // unknown name surfaces as NoSuchPersonException.
            return personService.getPerson(userName, false);
        }
        catch (NoSuchPersonException e)
        {
            return null;
        }
        catch (Throwable e)
        {
            // Any other failure is wrapped into a 500 response naming the user, while a missing
            // person maps to null and later to a 404.
            throw new WebScriptException(500, "Failed to look up user " + userName, e);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "commandService", commandService);
    }
}
