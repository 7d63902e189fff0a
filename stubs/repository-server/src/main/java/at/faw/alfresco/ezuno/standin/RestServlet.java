/*
 * Stand-in: the repository server's REST paths that the desktop client calls (login, people,
 * preferences, sites, memberships, groups, MIME types, thumbnails, copy-to, activities, action
 * queue, tasks, tags, node relationships, audit), answered from the InMemory repository and from
 * what earlier calls stored. /service/faw/ezuno/* is not served here.
 */
package at.faw.alfresco.ezuno.standin;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class RestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(RestServlet.class);
    private static final String[] SITE_ROLES = { "SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer" };
    private static final String[][] MIME_TYPES = {
        { "application/pdf", "Adobe PDF Document", "pdf" },
        { "text/plain", "Plain Text", "txt", "text", "log" },
        { "text/html", "HTML", "html", "htm" },
        { "text/xml", "XML", "xml" },
        { "text/csv", "Comma Separated Values (CSV)", "csv" },
        { "application/json", "JSON", "json" },
        { "application/javascript", "JavaScript", "js" },
        { "image/png", "PNG Image", "png" },
        { "image/jpeg", "JPEG Image", "jpg", "jpeg", "jpe" },
        { "image/gif", "GIF Image", "gif" },
        { "image/tiff", "TIFF Image", "tiff", "tif" },
        { "application/zip", "ZIP", "zip" },
        { "message/rfc822", "EMail", "eml" },
        { "application/msword", "Microsoft Word", "doc" },
        { "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Microsoft Word 2007", "docx" },
        { "application/vnd.ms-excel", "Microsoft Excel", "xls" },
        { "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Microsoft Excel 2007", "xlsx" },
        { "application/vnd.ms-powerpoint", "Microsoft PowerPoint", "ppt" },
        { "application/vnd.openxmlformats-officedocument.presentationml.presentation", "Microsoft PowerPoint 2007", "pptx" },
        { "application/vnd.ms-outlook", "Microsoft Outlook Message", "msg" },
        { "application/octet-stream", "Binary File (Octet Stream)", "bin" },
    };

    private final Accounts accounts;
    private final RepositoryData repository;
    private final ObjectMapper mapper = new ObjectMapper();
    /** User name to preferences (dotted key to value). */
    private final Map<String, Map<String, JsonNode>> preferences = new ConcurrentHashMap<>();
    private final List<ObjectNode> activities = new CopyOnWriteArrayList<>();
    private final List<ObjectNode> audits = new CopyOnWriteArrayList<>();
    private final List<ObjectNode> tasks = new CopyOnWriteArrayList<>();
    /** Task id (without engine prefix) to the node ids of its package. */
    private final Map<String, List<String>> taskItems = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    public RestServlet(Accounts accounts, RepositoryData repository) {
        this.accounts = accounts;
        this.repository = repository;
    }

    @Override
    public void destroy() {
        async.shutdownNow();
    }

    // ---- start data: workflow tasks over the starting tree

    public void addTask(String owner, String title, int priority, int dueInDays, boolean pooled, String... nodeRefs) {
        String id = String.valueOf(ids.incrementAndGet());
        String workflowId = String.valueOf(ids.incrementAndGet());
        String due = format(Instant.now().plus(dueInDays, ChronoUnit.DAYS));
        ObjectNode task = mapper.createObjectNode();
        task.put("id", "activiti$" + id);
        task.put("url", "api/task-instances/activiti$" + id);
        task.put("name", "wf:adhocTask");
        task.put("title", title);
        task.put("description", title);
        task.put("state", "IN_PROGRESS");
        task.put("path", "api/workflow-paths/activiti$" + workflowId);
        task.put("isPooled", pooled);
        task.put("isEditable", true);
        task.put("isReassignable", !pooled);
        task.put("isClaimable", pooled);
        task.put("isReleasable", false);
        task.putNull("outcome");
        if (pooled) {
            task.putNull("owner");
            task.put("pooledActor", owner);
        } else {
            task.set("owner", personRef(owner));
        }
        ObjectNode properties = task.putObject("properties");
        properties.put("bpm_priority", priority);
        properties.put("bpm_dueDate", due);
        properties.put("bpm_description", title);
        properties.put("bpm_status", "Not Yet Started");
        properties.put("bpm_percentComplete", 0);
        properties.put("bpm_package", "workspace://SpacesStore/package" + id);
        ObjectNode workflow = task.putObject("workflowInstance");
        workflow.put("id", "activiti$" + workflowId);
        workflow.put("url", "api/workflow-instances/activiti$" + workflowId);
        workflow.put("name", "activiti$activitiAdhoc");
        workflow.put("title", "New Task");
        workflow.put("description", title);
        workflow.put("isActive", true);
        workflow.put("startDate", format(Instant.now()));
        workflow.put("priority", priority);
        workflow.put("message", title);
        workflow.putNull("endDate");
        workflow.put("dueDate", due);
        workflow.set("initiator", personRef("admin"));
        tasks.add(task);
        List<String> items = new ArrayList<>();
        for (String nodeRef : nodeRefs) {
            items.add(RepositoryData.toObjectId(nodeRef));
        }
        taskItems.put(id, items);
    }

    // ---- dispatch

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String method = request.getMethod();
        String user = (String) request.getAttribute(TicketFilter.USER_ATTRIBUTE);
        Matcher m;
        try {
            if (path.equals("/service/api/login") && (method.equals("GET") || method.equals("POST"))) {
                login(request, response);
            } else if ((m = match("/service/api/login/ticket/([^/]+)", path)) != null) {
                ticket(request, response, m.group(1));
            } else if (path.equals("/service/api/people") && method.equals("GET")) {
                people(request, response);
            } else if ((m = match("/service/api/people/([^/]+)/preferences", path)) != null) {
                preferences(request, response, user, m.group(1));
            } else if ((m = match("/service/api/people/([^/]+)", path)) != null && method.equals("GET")) {
                person(request, response, m.group(1));
            } else if (path.equals("/service/api/sites") && method.equals("GET")) {
                sites(request, response, user);
            } else if ((m = match("/service/api/sites/([^/]+)/memberships", path)) != null && method.equals("GET")) {
                memberships(request, response, m.group(1));
            } else if ((m = match("/service/api/groups/([^/]+)/children", path)) != null && method.equals("GET")) {
                groupChildren(response, m.group(1));
            } else if (path.equals("/service/api/mimetypes/descriptions") && method.equals("GET")) {
                mimeTypes(response);
            } else if ((m = match("/service/api/node/([^/]+)/([^/]+)/([^/]+)/content/thumbnaildefinitions", path)) != null) {
                thumbnailDefinitions(response, m.group(3));
            } else if ((m = match("/service/api/node/([^/]+)/([^/]+)/([^/]+)/content/thumbnails/([^/]+)", path)) != null) {
                thumbnail(request, response, m.group(3), m.group(4));
            } else if ((m = match("/service/slingshot/doclib/action/copy-to/node/([^/]+)/([^/]+)/([^/]+)", path)) != null && method.equals("POST")) {
                copyTo(request, response, m.group(3));
            } else if (path.equals("/service/slingshot/activity/create") && method.equals("POST")) {
                createActivity(request, response, user);
            } else if (path.equals("/service/api/activities/feed/user") && method.equals("GET")) {
                feed(request, response, user);
            } else if (path.equals("/service/api/actionQueue") && method.equals("POST")) {
                actionQueue(request, response);
            } else if (path.equals("/service/api/task-instances") && method.equals("GET")) {
                taskInstances(request, response, user);
            } else if ((m = match("/api/-default-/public/workflow/versions/1/tasks/([^/]+)/items", path)) != null) {
                taskItems(request, response, m.group(1));
            } else if ((m = match("/service/api/tagscopes/site/([^/]+)/documentLibrary/tags", path)) != null) {
                siteTags(request, response, m.group(1));
            } else if (path.equals("/service/collaboration/tagQuery") && method.equals("GET")) {
                tagQuery(request, response);
            } else if ((m = match("/api/-default-/public/alfresco/versions/1/nodes/([^/]+)/(targets|sources)", path)) != null) {
                relationships(request, response, m.group(1), m.group(2).equals("targets"));
            } else if (path.equals("/service/share-stats/insert-audit") && method.equals("POST")) {
                insertAudit(request, response);
            } else {
                error(response, HttpServletResponse.SC_NOT_FOUND, "No service at " + method + " " + path);
            }
        } catch (Exception e) {
            logger.error("Error serving {} {}", method, path, e);
            error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---- login

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = request.getParameter("u");
        String password = request.getParameter("pw");
        if (request.getMethod().equals("POST")) {
            JsonNode body = mapper.readTree(request.getInputStream());
            userName = body.path("username").asText(null);
            password = body.path("password").asText(null);
        }
        String user = accounts.authenticate(userName, password);
        if (user == null) {
            error(response, HttpServletResponse.SC_FORBIDDEN, "Login failed");
            return;
        }
        // Both a GET and a POST login get a JSON body here, whereas the repository server answers
        // a GET login with an XML ticket unless JSON is requested through its format parameter.
        ObjectNode result = mapper.createObjectNode();
        result.putObject("data").put("ticket", accounts.issueTicket(user));
        write(response, result);
    }

    private void ticket(HttpServletRequest request, HttpServletResponse response, String ticket) throws IOException {
        if (accounts.validateTicket(ticket) == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Ticket not found");
        } else if (request.getMethod().equals("DELETE")) {
            accounts.invalidateTicket(ticket);
            write(response, mapper.createObjectNode().put("message", "Deleted"));
        } else {
            ObjectNode result = mapper.createObjectNode();
            result.putObject("data").put("ticket", ticket);
            write(response, result);
        }
    }

    // ---- people, groups, preferences

    private ObjectNode personRef(String userName) {
        Accounts.Person person = accounts.getPerson(userName);
        ObjectNode node = mapper.createObjectNode();
        node.put("userName", userName);
        node.put("firstName", person == null ? userName : person.firstName);
        node.put("lastName", person == null ? "" : person.lastName);
        return node;
    }

    private ObjectNode personJson(Accounts.Person person, boolean groups) {
        ObjectNode node = mapper.createObjectNode();
        node.put("url", "/alfresco/service/api/people/" + person.userName);
        node.put("userName", person.userName);
        // enabled, jobtitle, organization, isGuest and isMutable are fixed values in this stub,
        // whereas the repository server reports each person's stored properties and account state.
        node.put("enabled", true);
        node.put("firstName", person.firstName);
        node.put("lastName", person.lastName);
        node.put("jobtitle", "");
        node.put("organization", "Stand-in");
        node.put("email", person.email);
        node.putNull("userStatus");
        ObjectNode capabilities = node.putObject("capabilities");
        capabilities.put("isAdmin", accounts.isAdmin(person.userName));
        capabilities.put("isGuest", false);
        capabilities.put("isMutable", true);
        if (groups) {
            ArrayNode array = node.putArray("groups");
            for (String group : accounts.getContainingGroups(person.userName)) {
                array.addObject().put("itemName", group).put("displayName", accounts.getGroupDisplayName(group));
            }
        }
        return node;
    }

    private void people(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String filter = lower(request.getParameter("filter")).replace("*", "").trim();
        ObjectNode result = mapper.createObjectNode();
        ArrayNode array = result.putArray("people");
        for (Accounts.Person person : accounts.getPeople()) {
            if (filter.isEmpty() || lower(person.userName).startsWith(filter) || lower(person.firstName).startsWith(filter)
                    || lower(person.lastName).startsWith(filter) || lower(person.firstName + " " + person.lastName).startsWith(filter)) {
                array.add(personJson(person, false));
            }
        }
        write(response, result);
    }

    private void person(HttpServletRequest request, HttpServletResponse response, String userName) throws IOException {
        Accounts.Person person = accounts.getPerson(userName);
        if (person == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Person " + userName + " does not exist");
            return;
        }
        write(response, personJson(person, Boolean.parseBoolean(request.getParameter("groups"))));
    }

    private void groupChildren(HttpServletResponse response, String shortName) throws IOException {
        String authority = shortName.startsWith("GROUP_") ? shortName : "GROUP_" + shortName;
        if (accounts.getGroupDisplayName(authority) == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "The group " + shortName + " does not exist.");
            return;
        }
        ObjectNode result = mapper.createObjectNode();
        ArrayNode data = result.putArray("data");
        for (String member : sorted(accounts.getMembers(authority))) {
            data.add(authorityJson(member));
        }
        result.putObject("paging").put("maxItems", data.size()).put("skipCount", 0).put("totalItems", data.size());
        write(response, result);
    }

    private ObjectNode authorityJson(String authority) {
        ObjectNode node = mapper.createObjectNode();
        if (authority.startsWith("GROUP_")) {
            node.put("authorityType", "GROUP");
            node.put("shortName", authority.substring(6));
            node.put("fullName", authority);
            node.put("displayName", accounts.getGroupDisplayName(authority));
            node.put("url", "/api/groups/" + authority.substring(6));
        } else {
            Accounts.Person person = accounts.getPerson(authority);
            String fullName = person == null ? authority : (person.firstName + " " + person.lastName).trim();
            node.put("authorityType", "USER");
            node.put("shortName", authority);
            node.put("fullName", authority);
            node.put("displayName", fullName);
            node.put("userName", authority);
            node.put("firstName", person == null ? authority : person.firstName);
            node.put("lastName", person == null ? "" : person.lastName);
            node.put("url", "/api/people/" + authority);
        }
        return node;
    }

    private void preferences(HttpServletRequest request, HttpServletResponse response, String user, String owner) throws IOException {
        if (!owner.equals(user) && !accounts.isAdmin(user)) {
            error(response, HttpServletResponse.SC_UNAUTHORIZED, "Preferences of " + owner + " are not accessible");
            return;
        }
        Map<String, JsonNode> stored = preferences.computeIfAbsent(owner, k -> new ConcurrentHashMap<>());
        String filter = request.getParameter("pf");
        switch (request.getMethod()) {
        case "GET":
            write(response, nest(stored, filter));
            break;
        case "POST":
            flatten("", mapper.readTree(request.getInputStream()), stored);
            write(response, nest(stored, null));
            break;
        case "DELETE":
            stored.keySet().removeIf(key -> filter == null || matchesPrefix(key, filter));
            write(response, mapper.createObjectNode());
            break;
        default:
            error(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod());
        }
    }

    private static boolean matchesPrefix(String key, String prefix) {
        return prefix == null || prefix.isEmpty() || key.equals(prefix) || key.startsWith(prefix + ".");
    }

    private static void flatten(String prefix, JsonNode node, Map<String, JsonNode> target) {
        if (node.isObject()) {
            node.fields().forEachRemaining(e -> flatten(prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey(), e.getValue(), target));
        } else if (!prefix.isEmpty()) {
            target.put(prefix, node);
        }
    }

    private ObjectNode nest(Map<String, JsonNode> stored, String filter) {
        ObjectNode root = mapper.createObjectNode();
        for (Map.Entry<String, JsonNode> entry : new TreeMap<>(stored).entrySet()) {
            if (!matchesPrefix(entry.getKey(), filter)) {
                continue;
            }
            String[] parts = entry.getKey().split("\\.");
            ObjectNode node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                node = node.with(parts[i]);
            }
            node.set(parts[parts.length - 1], entry.getValue());
        }
        return root;
    }

    // ---- sites

    private String siteRole(String site, String authority) {
        for (String role : SITE_ROLES) {
            String group = "GROUP_site_" + site + "_" + role;
            if (accounts.getMembers(group).contains(authority) || accounts.getContainingGroups(authority).contains(group)) {
                return role;
            }
        }
        return null;
    }

    private void sites(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
        String nameFilter = lower(request.getParameter("nf"));
        String preset = request.getParameter("spf");
        int size = intParam(request, "size", Integer.MAX_VALUE);
        boolean admin = accounts.isAdmin(user);
        ArrayNode result = mapper.createArrayNode();
        for (Folder site : repository.getSiteFolders()) {
            String shortName = site.getName();
            String title = site.getPropertyValue("cm:title");
            String visibility = site.getPropertyValue("st:siteVisibility");
            String sitePreset = site.getPropertyValue("st:sitePreset");
            String role = siteRole(shortName, user);
            if (!admin && role == null && "PRIVATE".equals(visibility)) {
                continue;
            }
            if (!nameFilter.isEmpty() && !lower(shortName).contains(nameFilter) && !lower(title).contains(nameFilter)) {
                continue;
            }
            if (preset != null && !preset.isEmpty() && !preset.equals(sitePreset)) {
                continue;
            }
            if (result.size() >= size) {
                break;
            }
            ObjectNode node = result.addObject();
            node.put("url", "/alfresco/service/api/sites/" + shortName);
            node.put("sitePreset", sitePreset);
            node.put("shortName", shortName);
            node.put("title", title == null ? shortName : title);
            node.put("description", (String) site.getPropertyValue("cm:description"));
            node.put("node", "/alfresco/service/api/node/workspace/SpacesStore/" + RepositoryData.nodeId(site));
            node.put("nodeRef", RepositoryData.toNodeRef(site));
            node.put("tagScope", "/alfresco/service/api/tagscopes/workspace/SpacesStore/" + RepositoryData.nodeId(site));
            ArrayNode managers = node.putArray("siteManagers");
            sorted(accounts.getMembers("GROUP_site_" + shortName + "_SiteManager")).forEach(managers::add);
            node.put("isPublic", "PUBLIC".equals(visibility));
            node.put("visibility", visibility);
            if (role != null) {
                node.put("siteRole", role);
            }
        }
        write(response, result);
    }

    private void memberships(HttpServletRequest request, HttpServletResponse response, String site) throws IOException {
        if (repository.getSiteFolder(site) == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "The site " + site + " does not exist");
            return;
        }
        String nameFilter = lower(request.getParameter("nf"));
        String roleFilter = request.getParameter("rf");
        String type = request.getParameter("authorityType");
        int size = intParam(request, "size", Integer.MAX_VALUE);
        int position = intParam(request, "pos", 0);
        List<ObjectNode> members = new ArrayList<>();
        for (String role : SITE_ROLES) {
            if (roleFilter != null && !roleFilter.isEmpty() && !roleFilter.equals(role)) {
                continue;
            }
            for (String authority : sorted(accounts.getMembers("GROUP_site_" + site + "_" + role))) {
                boolean group = authority.startsWith("GROUP_");
                if (type != null && !type.isEmpty() && !type.equals(group ? "GROUP" : "USER")) {
                    continue;
                }
                ObjectNode authorityNode = authorityJson(authority);
                if (!nameFilter.isEmpty() && !lower(authority).contains(nameFilter) && !lower(authorityNode.path("displayName").asText()).contains(nameFilter)) {
                    continue;
                }
                ObjectNode member = mapper.createObjectNode();
                member.put("role", role);
                member.set("authority", authorityNode);
                member.put("url", "/alfresco/service/api/sites/" + site + "/memberships/" + authority);
                members.add(member);
            }
        }
        ArrayNode result = mapper.createArrayNode();
        members.stream().skip(position).limit(size).forEach(result::add);
        write(response, result);
    }

    // ---- MIME types and thumbnails

    private void mimeTypes(HttpServletResponse response) throws IOException {
        ObjectNode result = mapper.createObjectNode();
        ObjectNode data = result.putObject("data");
        // Only the entries of MIME_TYPES are described, whereas the repository server describes
        // every MIME type in its registry.
        for (String[] entry : MIME_TYPES) {
            ObjectNode description = data.putObject(entry[0]);
            description.put("description", entry[1]);
            ObjectNode extensions = description.putObject("extensions");
            extensions.put("default", entry[2]);
            ArrayNode additional = extensions.putArray("additional");
            for (int i = 3; i < entry.length; i++) {
                additional.add(entry[i]);
            }
        }
        write(response, result);
    }

    private void thumbnailDefinitions(HttpServletResponse response, String id) throws IOException {
        CmisObject node = repository.getNode(id);
        if (node == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Node " + id + " does not exist");
            return;
        }
        ArrayNode result = mapper.createArrayNode();
        if (node instanceof Document && RepositoryData.isRenderable(((Document) node).getContentStreamMimeType())) {
            RepositoryData.THUMBNAILS.keySet().forEach(result::add);
        }
        write(response, result);
    }

    private void thumbnail(HttpServletRequest request, HttpServletResponse response, String id, String name) throws IOException {
        CmisObject node = repository.getNode(id);
        if (!(node instanceof Document)) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Document " + id + " does not exist");
            return;
        }
        if (!RepositoryData.THUMBNAILS.containsKey(name)) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Thumbnail definition " + name + " does not exist");
            return;
        }
        byte[] png = repository.thumbnail((Document) node, name);
        if (png == null) {
            if (!Boolean.parseBoolean(request.getParameter("ph"))) {
                error(response, HttpServletResponse.SC_NOT_FOUND, "No thumbnail " + name + " for " + id);
                return;
            }
            png = RepositoryData.placeholder(node.getName(), name);
        }
        response.setContentType("image/png");
        response.setContentLength(png.length);
        response.getOutputStream().write(png);
    }

    // ---- copy-to and actions

    private void copyTo(HttpServletRequest request, HttpServletResponse response, String targetId) throws IOException {
        CmisObject target = repository.getNode(targetId);
        if (!(target instanceof Folder)) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Destination " + targetId + " is not a folder");
            return;
        }
        JsonNode body = mapper.readTree(request.getInputStream());
        ArrayNode results = mapper.createArrayNode();
        int successes = 0;
        for (JsonNode nodeRef : body.path("nodeRefs")) {
            ObjectNode entry = results.addObject();
            CmisObject source = repository.getNode(nodeRef.asText());
            entry.put("action", "copyFile");
            entry.put("id", source == null ? nodeRef.asText() : source.getName());
            entry.put("type", source instanceof Folder ? "folder" : "document");
            try {
                if (source == null) {
                    throw new IllegalArgumentException("Node " + nodeRef.asText() + " does not exist");
                }
                CmisObject copy = repository.copy(source, (Folder) target);
                entry.put("nodeRef", RepositoryData.toNodeRef(copy));
                entry.put("success", true);
                successes++;
            } catch (RuntimeException e) {
                entry.put("nodeRef", nodeRef.asText());
                entry.put("success", false);
                entry.put("error", String.valueOf(e.getMessage()));
            }
        }
        ObjectNode result = mapper.createObjectNode();
        result.put("totalResults", results.size());
        result.put("overallSuccess", successes == results.size());
        result.put("successCount", successes);
        result.put("failureCount", results.size() - successes);
        result.set("results", results);
        write(response, result);
    }

    private void actionQueue(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode body = mapper.readTree(request.getInputStream());
        String actionName = body.path("actionDefinitionName").asText();
        CmisObject node = repository.getNode(body.path("actionedUponNode").asText());
        if (node == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Node " + body.path("actionedUponNode").asText() + " does not exist");
            return;
        }
        // Only the two simple-workflow actions are accepted here, whereas the repository server
        // runs any registered action definition.
        if (!actionName.equals("accept-simpleworkflow") && !actionName.equals("reject-simpleworkflow")) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "No action definition " + actionName);
            return;
        }
        ObjectNode result = mapper.createObjectNode();
        if (Boolean.parseBoolean(request.getParameter("async"))) {
            async.submit(() -> repository.runAction(actionName, node));
            result.putObject("data").put("status", "queued").put("actionedUponNode", RepositoryData.toNodeRef(node));
        } else {
            repository.runAction(actionName, node);
            result.putObject("data").put("status", "success").put("actionedUponNode", RepositoryData.toNodeRef(node));
        }
        write(response, result);
    }

    // ---- activities and audit

    private void createActivity(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
        JsonNode body = mapper.readTree(request.getInputStream());
        Accounts.Person person = accounts.getPerson(user);
        ObjectNode summary = mapper.createObjectNode();
        summary.put("title", body.path("title").asText());
        summary.put("nodeRef", body.path("nodeRef").asText(null));
        summary.put("parentNodeRef", body.path("parentNodeRef").asText(null));
        summary.put("page", body.path("page").asText(null));
        summary.put("firstName", person == null ? user : person.firstName);
        summary.put("lastName", person == null ? "" : person.lastName);
        ObjectNode activity = mapper.createObjectNode();
        activity.put("id", ids.incrementAndGet());
        activity.put("siteNetwork", body.path("site").asText(""));
        activity.put("feedUserId", user);
        activity.put("postUserId", user);
        activity.put("postDate", format(Instant.now()));
        activity.put("activityType", body.path("type").asText());
        activity.put("appTool", body.path("appTool").asText(""));
        activity.put("activitySummary", mapper.writeValueAsString(summary));
        activities.add(activity);
        write(response, mapper.createObjectNode());
    }

    private void feed(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
        boolean excludeUser = Boolean.parseBoolean(request.getParameter("exclUser"));
        boolean excludeOthers = Boolean.parseBoolean(request.getParameter("exclOthers"));
        String site = request.getParameter("s");
        String filter = request.getParameter("activityFilter");
        boolean admin = accounts.isAdmin(user);
        List<ObjectNode> entries = new ArrayList<>();
        for (ObjectNode activity : activities) {
            String poster = activity.path("postUserId").asText();
            String network = activity.path("siteNetwork").asText();
            if ((excludeUser && poster.equals(user)) || (excludeOthers && !poster.equals(user))) {
                continue;
            }
            if (site != null && !site.isEmpty() && !site.equals(network)) {
                continue;
            }
            if (filter != null && !filter.isEmpty() && !List.of(filter.split(",")).contains(activity.path("activityType").asText())) {
                continue;
            }
            // A feed holds the activities of the sites the user belongs to (all of them for admins).
            if (!admin && !poster.equals(user) && siteRole(network, user) == null) {
                continue;
            }
            ObjectNode entry = activity.deepCopy();
            entry.put("feedUserId", user);
            entries.add(entry);
        }
        entries.sort(Comparator.comparing((ObjectNode a) -> a.path("id").asLong()).reversed());
        ArrayNode result = mapper.createArrayNode();
        entries.forEach(result::add);
        write(response, result);
    }

    private void insertAudit(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode body = mapper.readTree(request.getInputStream());
        if (!body.isObject() || body.path("auditUserId").asText().isEmpty()) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, "auditUserId is required");
            return;
        }
        ObjectNode audit = ((ObjectNode) body).deepCopy();
        audit.put("id", String.valueOf(ids.incrementAndGet()));
        audits.add(audit);
        write(response, audit);
    }

    // ---- tasks

    private void taskInstances(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
        String authority = request.getParameter("authority");
        authority = authority == null || authority.isEmpty() ? user : authority;
        int priority = intParam(request, "priority", 0);
        Instant dueAfter = instant(request.getParameter("dueAfter"));
        Instant dueBefore = instant(request.getParameter("dueBefore"));
        String pooled = request.getParameter("pooledTasks");
        String state = request.getParameter("state");
        String exclude = request.getParameter("exclude");
        String properties = request.getParameter("properties");
        int skip = intParam(request, "skipCount", 0);
        int max = intParam(request, "maxItems", -1);
        List<ObjectNode> selected = new ArrayList<>();
        for (ObjectNode task : tasks) {
            boolean isPooled = task.path("isPooled").asBoolean();
            String owner = isPooled ? task.path("pooledActor").asText() : task.path("owner").path("userName").asText();
            boolean mine = isPooled ? accounts.getContainingGroups(authority).contains(owner) || owner.equals(authority) : owner.equals(authority);
            Instant due = instant(task.path("properties").path("bpm_dueDate").asText(null));
            if (!mine || (pooled != null && Boolean.parseBoolean(pooled) != isPooled)
                    || (priority > 0 && task.path("properties").path("bpm_priority").asInt() != priority)
                    || (dueAfter != null && (due == null || due.isBefore(dueAfter)))
                    || (dueBefore != null && (due == null || due.isAfter(dueBefore)))
                    || (state != null && !state.equals(task.path("state").asText()))
                    || (exclude != null && excluded(task.path("name").asText(), exclude))) {
                continue;
            }
            ObjectNode copy = task.deepCopy();
            copy.remove("pooledActor");
            if (properties != null && !properties.isEmpty()) {
                copy.with("properties").retain(properties.split(","));
            }
            // The labels of the constrained values the task answers; a status value is its own label.
            if (copy.path("properties").has("bpm_status")) {
                copy.putObject("propertyLabels").put("bpm_status", copy.path("properties").path("bpm_status").asText());
            }
            selected.add(copy);
        }
        ObjectNode result = mapper.createObjectNode();
        ArrayNode data = result.putArray("data");
        selected.stream().skip(skip).limit(max < 0 ? Long.MAX_VALUE : max).forEach(data::add);
        result.putObject("paging").put("totalItems", selected.size()).put("maxItems", max).put("skipCount", skip);
        write(response, result);
    }

    private static boolean excluded(String name, String exclude) {
        for (String pattern : exclude.split(",")) {
            pattern = pattern.trim();
            if (pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1)) : name.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private void taskItems(HttpServletRequest request, HttpServletResponse response, String taskId) throws IOException {
        List<String> items = taskItems.get(taskId);
        if (items == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "The entity with id: " + taskId + " was not found");
            return;
        }
        int max = intParam(request, "maxItems", 100);
        ArrayNode entries = mapper.createArrayNode();
        for (String id : items) {
            CmisObject node = repository.getNode(id);
            if (node instanceof Document && entries.size() < max) {
                Document document = (Document) node;
                ObjectNode entry = entries.addObject().putObject("entry");
                entry.put("id", RepositoryData.nodeId(document));
                entry.put("name", document.getName());
                entry.put("title", (String) document.getPropertyValue("cm:title"));
                entry.put("description", document.getDescription());
                entry.put("mimeType", document.getContentStreamMimeType());
                entry.put("createdAt", format(document.getCreationDate().toInstant()));
                entry.put("createdBy", document.getCreatedBy());
                entry.put("modifiedAt", format(document.getLastModificationDate().toInstant()));
                entry.put("modifiedBy", document.getLastModifiedBy());
                entry.put("size", document.getContentStreamLength());
            }
        }
        write(response, list(entries, items.size()));
    }

    private ObjectNode list(ArrayNode entries, int total) {
        ObjectNode result = mapper.createObjectNode();
        ObjectNode list = result.putObject("list");
        // skipCount is always reported as 0 and maxItems as the number of entries returned, so a
        // requested skipCount is ignored, unlike the public REST API, which applies it and echoes
        // the requested maxItems.
        list.putObject("pagination").put("count", entries.size()).put("hasMoreItems", entries.size() < total)
                .put("totalItems", total).put("skipCount", 0).put("maxItems", entries.size());
        list.set("entries", entries);
        return result;
    }

    // ---- tags and relationships

    private void siteTags(HttpServletRequest request, HttpServletResponse response, String site) throws IOException {
        Folder folder = repository.getSiteFolder(site);
        CmisObject library = folder == null ? null : repository.getByPath(folder.getPath() + "/" + RepositoryData.DOCLIB);
        if (!(library instanceof Folder)) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "Tag scope of site " + site + " does not exist");
            return;
        }
        ObjectNode result = mapper.createObjectNode();
        result.set("tags", tags(repository.countTags((Folder) library), intParam(request, "topN", -1)));
        write(response, result);
    }

    private void tagQuery(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Integer> counts = repository.countTags(repository.getSession().getRootFolder());
        ArrayNode tags = tags(counts, intParam(request, "m", -1));
        if (!"count".equals(request.getParameter("s"))) {
            List<JsonNode> byName = new ArrayList<>();
            tags.forEach(byName::add);
            byName.sort(Comparator.comparing(t -> t.path("name").asText()));
            tags = mapper.createArrayNode().addAll(byName);
        }
        ObjectNode result = mapper.createObjectNode();
        result.put("countMin", counts.values().stream().mapToInt(Integer::intValue).min().orElse(0));
        result.put("countMax", counts.values().stream().mapToInt(Integer::intValue).max().orElse(0));
        result.set("tags", tags);
        write(response, result);
    }

    private ArrayNode tags(Map<String, Integer> counts, int max) {
        ArrayNode tags = mapper.createArrayNode();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(max < 0 ? Long.MAX_VALUE : max)
                .forEach(e -> tags.addObject().put("name", e.getKey()).put("count", e.getValue()));
        return tags;
    }

    private void relationships(HttpServletRequest request, HttpServletResponse response, String id, boolean targets) throws IOException {
        CmisObject node = repository.getNode(id);
        if (node == null) {
            error(response, HttpServletResponse.SC_NOT_FOUND, "The entity with id: " + id + " was not found");
            return;
        }
        String type = null;
        String where = request.getParameter("where");
        if (where != null) {
            Matcher m = Pattern.compile("\\(\\s*assocType\\s*=\\s*'([^']*)'\\s*\\)").matcher(where);
            if (!m.matches()) {
                error(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid where clause: " + where);
                return;
            }
            type = m.group(1).isEmpty() ? null : "R:" + m.group(1);
        }
        int max = intParam(request, "maxItems", 100);
        List<CmisObject> related = repository.getRelated(node, targets, type);
        ArrayNode entries = mapper.createArrayNode();
        for (CmisObject other : related) {
            if (entries.size() >= max) {
                break;
            }
            ObjectNode entry = entries.addObject().putObject("entry");
            entry.put("id", RepositoryData.nodeId(other));
            entry.put("name", other.getName());
            entry.put("nodeType", other.getType().getId());
            entry.put("isFolder", other instanceof Folder);
            entry.put("isFile", other instanceof Document);
            entry.put("modifiedAt", format(other.getLastModificationDate().toInstant()));
            entry.put("createdAt", format(other.getCreationDate().toInstant()));
            if (type != null) {
                entry.putObject("association").put("assocType", type.substring(2));
            }
        }
        write(response, list(entries, related.size()));
    }

    // ---- helpers

    private static List<String> sorted(java.util.Collection<String> values) {
        List<String> list = new ArrayList<>(values);
        list.sort(null);
        return list;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static int intParam(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        try {
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String format(Instant instant) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atOffset(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS));
    }

    /** Parses an ISO date; a '+' of the offset that arrived as a blank is restored. */
    private static Instant instant(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return OffsetDateTime.parse(value.trim().replace(' ', '+')).toInstant();
    }

    private void write(HttpServletResponse response, JsonNode json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        mapper.writeValue(response.getOutputStream(), json);
    }

    private void error(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        ObjectNode result = mapper.createObjectNode();
        result.putObject("status").put("code", status);
        result.put("message", message);
        write(response, result);
    }
}
