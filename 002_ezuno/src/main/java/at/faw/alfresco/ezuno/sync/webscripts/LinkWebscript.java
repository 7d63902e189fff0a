package at.faw.alfresco.ezuno.sync.webscripts;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * A webscript for building command links in the configured protocol.
 */
public class LinkWebscript extends DeclarativeWebScript implements InitializingBean
{
    private static final String COMMAND = "command";
    private static final String LINK_OPEN = "open";
    private AuthenticationService authenticationService;
    private String protocol;
    private String profile;
    
    public void setProfile(String profile)
    {
        // Blank or whitespace-only profiles are stored as null so that getLink omits the profile
        // segment; other values have surrounding whitespace trimmed.
        this.profile = StringUtils.trimToNull(profile);
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }
    
    public void setAuthenticationService(AuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
        Map<String, Object> model = new HashMap<String, Object>();
        
        // Get the command
        Map<String, String> vars = request.getServiceMatch().getTemplateVars();
        String command = vars.get(COMMAND);
        if (command == null)
        {
            throw new WebScriptException(400, "Command \"" + command + "\" not supported");
        }
        
        // Get the link
        String link = getLink(command, request);
        model.put("link", link);
        
        // Redirect if requested
        String open = request.getParameter(LINK_OPEN);
        // parseBoolean is true only for "true" in any case, so a missing or other value leaves the
        // normal response without a redirect.
        if (Boolean.parseBoolean(open))
        {
            status.setCode(302);
            status.setLocation(link);
        }
        
        return model;
    }
    
    /**
     * Build the link
     * 
     * @param command           the command
     * @param request           the full request
     * @return                  the link
     */
    protected String getLink(String command, WebScriptRequest request)
    {
        // The comparison ignores case, so login and LOGIN both match.
        if ("LOGIN".equalsIgnoreCase(command))
        {
            String ticket = authenticationService.getCurrentTicket();
            StringBuilder link = new StringBuilder(protocol)
                    .append("://command/").append("LOGIN")
                    .append("/").append(ticket);
            if (profile != null)
            {
                link.append("/")
                    .append(profile);
            }
            return link.toString();
        }
        else
        {
            throw new WebScriptException(400, "Command type \"" + command + "\" not supported");
        }    
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "protocol", protocol);
        PropertyCheck.mandatory(this, "authenticationService", authenticationService);
    }
}
