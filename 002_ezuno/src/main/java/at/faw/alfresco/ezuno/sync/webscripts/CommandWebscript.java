/*
 * Web script that forwards a raw command string from the request to the command service and
 * reports the outcome in the template model. A blank or missing command parameter yields an empty
 * model and sends nothing. Otherwise the model carries a status text plus the command and
 * recipient, and an error message when the JMS send fails. The command service must be injected,
 * as checked once properties are set.
 */
package at.faw.alfresco.ezuno.sync.webscripts;

import at.faw.alfresco.ezuno.sync.CommandService;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.util.PropertyCheck;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.URLDecoder;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.jms.JmsException;

/**
 * Sends a command to the {@link CommandService}.
 */
public class CommandWebscript extends DeclarativeWebScript implements InitializingBean
{
	private static final Log logger = LogFactory.getLog(CommandWebscript.class); 

	private CommandService commandService;
	
    public void setCommandService(CommandService commandService)
    {
        this.commandService = commandService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
		Map<String, Object> model = new HashMap<String, Object>();
		
		String command = request.getParameter("command");
        String recipient;
        
        if (StringUtils.isNotBlank(command)) {
        	
            // The parameter value is URL-decoded once more here, so a value that arrives as
            // SHOW%20abc is sent as SHOW abc.
            command = URLDecoder.decode(command);

            // The recipient is passed to the service exactly as given and may be null when the
            // parameter is absent.
            recipient = request.getParameter("recipient");
            if (logger.isDebugEnabled()) logger.debug("Sending command " + command + " to recipient " + recipient);

            try
            {
                commandService.execute(command, recipient);
            	model.put("status", "Command successfully sent");
        		model.put("recipient", recipient);
        		model.put("command", command);
            }
            catch (JmsException e)
            {
        		// Only JMS failures are turned into a model; any other exception from the service
        		// propagates out of the script.
        		logger.error("Sending command failed", e);
        		model.put("status", "Sending command failed");
        		model.put("error", e.getMessage());
        		model.put("recipient", recipient);
        		model.put("command", command);
            }
        }

        return model;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "commandService", commandService);
    }

}
