/*
 * Web script that counts the authorities contained in a group named by the URL template and
 * returns the count as a string in the model. The optional authorityType parameter selects which
 * kind of member is counted, defaulting to users. The immediate parameter restricts the count to
 * direct members. An unknown group is logged and reported as -1 instead of failing.
 */
package at.faw.alfresco.ezuno.sync.webscripts;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.repo.security.authority.UnknownAuthorityException;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.StringUtils;

/**
 * A webscript that returns the count of the members of a given Alfresco authority.
 */
public class MembersWebscript extends DeclarativeWebScript implements InitializingBean
{
    private static final Log logger = LogFactory.getLog(MembersWebscript.class);
    private static final String GROUP_NAME = "groupName";
    private static final String AUTHORITY_TYPE = "authorityType";
    private static final String IMMEDIATE = "immediate";

    private AuthorityService authorityService;

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
        // get properties
        Map<String, String> vars = request.getServiceMatch().getTemplateVars();
        String group = vars.get(GROUP_NAME);
        // hasText rejects null, empty and whitespace-only names, answering 404.
        if (!StringUtils.hasText(group))
        {
            throw new WebScriptException(404, "No group specified");
        }
        
        // The parameter must match an AuthorityType constant name exactly, such as GROUP. An
        // unmatched name makes valueOf throw IllegalArgumentException, which is not caught here.
        AuthorityType type = request.getParameter(AUTHORITY_TYPE) == null ? AuthorityType.USER : AuthorityType.valueOf(request.getParameter(AUTHORITY_TYPE));
        
        // get the immediate parameter
        boolean immediate = Boolean.valueOf(request.getParameter(IMMEDIATE));
        
        // get the membership count
        int count = -1;
        try
        {
            Set<String> members = authorityService.getContainedAuthorities(type, group, immediate);
            // -1 marks both a null result and, through the catch below, an unknown group, so
            // callers can tell these apart from an empty group, which yields 0.
            count = (members == null) ? -1 : members.size();
        }
        catch (UnknownAuthorityException e)
        {
            logger.warn("Unknown group:" + group);
        }
        
        // done
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("count", String.valueOf(count));
        return model;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "authorityService", authorityService);
    }
}
