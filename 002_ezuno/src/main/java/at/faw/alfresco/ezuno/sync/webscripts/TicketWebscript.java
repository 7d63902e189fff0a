/*
 * Web script that returns the calling user's authentication ticket in the model. It issues a fresh
 * one when the refresh parameter is true and otherwise returns the current one. The authentication
 * service is required and checked after property injection.
 */
package at.faw.alfresco.ezuno.sync.webscripts;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * A webscript for getting the current ticket
 */
public class TicketWebscript extends DeclarativeWebScript implements InitializingBean
{
    private static final String PARAM_REFRESH = "refresh";
    private AuthenticationService authenticationService;
    
    public void setAuthenticationService(AuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
        Map<String, Object> model = new HashMap<String, Object>();
        
        String ticket = null;
        String refresh = request.getParameter(PARAM_REFRESH);
        // parseBoolean treats a missing parameter, or any value other than true in any case, as
        // false, so the default path returns the current ticket.
        if (Boolean.parseBoolean(refresh))
        {
            // getNewTicket asks the authentication service to create a ticket for the current user
            // instead of reusing the existing one.
            ticket = authenticationService.getNewTicket();
        }
        else
        {
            ticket = authenticationService.getCurrentTicket();
        }
        
        model.put("ticket", ticket);
        
        return model;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "authenticationService", authenticationService);
    }
}
