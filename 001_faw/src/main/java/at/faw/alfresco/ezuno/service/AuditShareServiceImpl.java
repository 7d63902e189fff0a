/*
 * Turns application activity events into audit records posted as JSON to the repository's
 * share-stats insert-audit web script, but only while auditing is switched on. Spring hands every
 * ApplicationEvent to onApplicationEvent, which passes only ActivityEvent instances on to
 * runAuditWork. runAuditWork checks the enabled flag and keeps failures from reaching the
 * publisher. createAuditNode fills one ObjectNode from the current user, the element's site and
 * the activity type, and postAuditNode sends it once per mapped action per affected element. The
 * remote service supplies the user, path, site and node data and the RestOperations used to post,
 * and the authentication provider supplies the ticket sent with each request.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ActivityEvent;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.ActivityTypes;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.security.TicketAuthenticationProvider;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.web.client.HttpClientErrorException;

public class AuditShareServiceImpl implements AuditShareService, ApplicationListener<ApplicationEvent> {

    /**
     * Relative path with no leading slash, so getRepositoryUrl adds a slash after the base URL;
     * {ticket} is a URI template variable filled from the map built in postAuditNode.
     */
    private final static String INSERT_AUDIT_URL = "service/share-stats/insert-audit?alf_ticket={ticket}";

    private final static Logger logger = LoggerFactory.getLogger(AuditShareServiceImpl.class);

    private RemoteService remoteService;
    private TicketAuthenticationProvider authenticationProvider;
    private Settings settings;

    /**
     * Off by default: until it is set to true, runAuditWork ignores every activity event and
     * nothing is posted.
     */
    private boolean auditShareEnabled = false;

    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Required
    public void setAuthenticationProvider(TicketAuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public TicketAuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    public RemoteService getRemoteService() {
        return remoteService;
    }

    public void setAuditShareEnabled(boolean auditShareEnabled) {
        this.auditShareEnabled = auditShareEnabled;
    }

    public boolean isAuditShareEnabled() {
        return auditShareEnabled;
    }

    /**
     * Joins the configured repository URL and a relative URL with one slash at the seam. A base of
     * "r/" with "/x" drops the base's slash to give "r/x", and "r" with "x" gains one to give
     * "r/x". Only a single trailing slash is removed, and the setting is read again on every call.
     */
    protected String getRepositoryUrl(String relUrl){
        String baseUrl = settings.getSetting("setting.repository.url").getValue();

        if (StringUtils.startsWith(relUrl, "/")){
            baseUrl = StringUtils.removeEnd(baseUrl, "/");
        }else {
            baseUrl = StringUtils.appendIfMissing(baseUrl, "/");
        }

        return new StringBuilder(baseUrl).append(relUrl).toString();
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ActivityEvent){
            runAuditWork((ActivityEvent) event);
        }
    }

    /**
     * Catches every exception from building or posting and logs only its message, so a failed
     * audit never propagates to whatever published the event.
     */
    protected void runAuditWork(final ActivityEvent event){
        if (isAuditShareEnabled()){
            try {
                createAuditNode(event);
            } catch (Exception e) {
                logger.error("Error creating audit node caused by " + e.getMessage());
            }
        }
    }

    protected void createAuditNode(ActivityEvent event) {
        RemoteService remoteService = getRemoteService();

        // The audit user is the user of the current remote connection, not anything carried by the
        // event.
        User user = remoteService.getConnectionState().getUser();

        ObjectNode auditNode = JsonNodeFactory.instance.objectNode();

        auditNode.put("id", "0");
        auditNode.put("auditUserId", user.getUserName());
        auditNode.put("auditSite", "");
        auditNode.put("auditAppName", "");
        auditNode.put("auditActionName", "");
        auditNode.put("auditObject", "");
        auditNode.put("auditTime", Long.toString(System.currentTimeMillis()));

        ElementReference reference = event.getReference();
        ObjectPath path = event.getPathToReference();
        // An event may carry the element's path; without one the path is resolved through the
        // remote service, because the site lookup below needs it.
        if (path == null){
            path = remoteService.getPath(reference);
        }

        String site = remoteService.getSiteName(path);
        // Elements outside a site are audited under the fixed site name "_repository".
        if (site == null){
            site = "_repository";
        }

        ActivityTypes.ActivityType activityType = event.getType();
        // With no activity type nothing is posted, although the user, path and site lookups above
        // have already run.
        if (activityType == null){
            return;
        }

        auditNode.put("auditAppName", "document");

        auditNode.put("auditSite", site);

        // The node reference is recorded only for single-element events; for several elements
        // auditObject stays the empty string set above.
        if (event.getElements() == 1){
            NodeRef nodeRef = remoteService.getNodeRef(reference, false);
            auditNode.put("auditObject", nodeRef.toString());
        }

        String[] actions = getAuditActions(activityType);
        // The same ObjectNode is reused: each action overwrites auditActionName and is then posted
        // once per element. A PREVIEW event on 3 elements maps to 2 actions and sends 6 requests,
        // while 0 elements or an unmapped type sends none.
        for (String action : actions) {
            auditNode.put("auditActionName", action);

            // one audit entry per affected element
            for (int i = 0; i < event.getElements(); i++) {
                postAuditNode(auditNode);
            }
        }
    }

    /**
     * Maps an activity type to the audit action names posted for it. PREVIEW yields two names, and
     * any type not listed yields an empty array, which makes createAuditNode post nothing.
     */
    protected String[] getAuditActions(ActivityTypes.ActivityType activityType) {
        switch (activityType){
            case ADD: return new String[]{"file-added"};
            case CREATE: return new String[]{"file-created"};
            case DELETE: return new String[]{"file-deleted"};
            case UPDATE: return new String[]{"file-updated"};
            case DOWNLOAD: return new String[]{"download"};
            case PREVIEW: return new String[]{"stream", "details"};
            default:
                return new String[0];
        }
    }

    protected void postAuditNode(ObjectNode auditNode){
        if (auditNode==null){
            return;
        }

        if (logger.isDebugEnabled()){
            logger.debug("Create audit node {}", auditNode);
        }

        Map<String, String> vars = new HashMap<>();
        // A ticket is fetched for every post and passed as the {ticket} template variable, which
        // RestOperations expands into the query string.
        String ticket = getAuthenticationProvider().getTicket();
        vars.put("ticket", ticket);

        String url = getRepositoryUrl(INSERT_AUDIT_URL);

        try {
            getRemoteService().getRestOperations().postForObject(url, auditNode, String.class, vars);

        } catch (HttpClientErrorException e) {
            // Client errors (4xx) are logged with the response body and rethrown, so runAuditWork
            // logs them a second time; other exceptions pass through without this log.
            logger.error("Error posting audit node {}", e.getResponseBodyAsString(), e);
            throw e;
        }
    }
}
