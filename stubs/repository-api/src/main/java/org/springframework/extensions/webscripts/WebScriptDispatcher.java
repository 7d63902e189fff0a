/*
 * Stand-in: the webscript framework's registry and runtime (the webscript framework is not served). It reads the
 * webscript descriptors as the host does (alfresco/extension/templates/webscripts/<package path>/<name>.<method>.desc.xml
 * with <url>, <format default="...">, <authentication>), finds each one's bean "webscript.<package>.<name>.<method>",
 * and answers a request by running the bean (as the authenticated user, in a transaction) and rendering its FreeMarker
 * template <name>.<method>.<format>.ftl with the model executeImpl returned. Users authenticate with alf_ticket or
 * user name and password (Authorities).
 */
package org.springframework.extensions.webscripts;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.standin.Authorities;
import org.alfresco.repo.standin.InMemoryAuthorityService;
import org.alfresco.repo.standin.Transactions;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

public class WebScriptDispatcher {

    public static final String STORE = "alfresco/extension/templates/webscripts/";

    /** The answer to a request. */
    public static final class Response {
        private final int status;
        private final String contentType;
        private final String body;
        private final String location;

        Response(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        public int getStatus() {
            return status;
        }

        public String getContentType() {
            return contentType;
        }

        public String getBody() {
            return body;
        }

        /** The Location header, or null. */
        public String getLocation() {
            return location;
        }
    }

    private static final class Descriptor {
        String id;
        String method;
        String templateBase;
        String defaultFormat = "html";
        String authentication = "none";
        final List<String> urls = new ArrayList<>();
        final List<Pattern> patterns = new ArrayList<>();
        final List<List<String>> varNames = new ArrayList<>();
        DeclarativeWebScript bean;
    }

    private final List<Descriptor> descriptors = new ArrayList<>();
    private final Configuration freemarker;
    private final InMemoryAuthorityService authorities = new InMemoryAuthorityService();

    public WebScriptDispatcher(ApplicationContext context) throws Exception {
        freemarker = new Configuration(Configuration.VERSION_2_3_33);
        freemarker.setDefaultEncoding("UTF-8");
        freemarker.setTemplateLoader(new ClassTemplateLoader(context.getClassLoader(), "/" + STORE));
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(context.getClassLoader());
        for (Resource resource : resolver.getResources("classpath*:" + STORE + "**/*.desc.xml")) {
            String url = resource.getURL().toString();
            String path = url.substring(url.indexOf(STORE) + STORE.length());
            String file = path.substring(path.lastIndexOf('/') + 1, path.length() - ".desc.xml".length());
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            Descriptor d = new Descriptor();
            d.method = file.substring(file.lastIndexOf('.') + 1);
            d.id = "webscript." + folder.replace('/', '.') + file;
            d.templateBase = folder + file;
            if (!context.containsBean(d.id)) {
                continue;
            }
            d.bean = context.getBean(d.id, DeclarativeWebScript.class);
            try (InputStream in = resource.getInputStream()) {
                read(d, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            }
            descriptors.add(d);
        }
    }

    private static void read(Descriptor d, Document doc) {
        NodeList urls = doc.getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            String url = urls.item(i).getTextContent().trim();
            int query = url.indexOf('?');
            String template = query < 0 ? url : url.substring(0, query);
            List<String> names = new ArrayList<>();
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{([^}?]+)\\??\\}").matcher(template);
            int end = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(end, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                end = m.end();
            }
            regex.append(Pattern.quote(template.substring(end)));
            d.urls.add(template);
            d.patterns.add(Pattern.compile(regex.toString()));
            d.varNames.add(names);
        }
        NodeList format = doc.getElementsByTagName("format");
        if (format.getLength() > 0 && ((Element) format.item(0)).hasAttribute("default")) {
            d.defaultFormat = ((Element) format.item(0)).getAttribute("default");
        }
        NodeList authentication = doc.getElementsByTagName("authentication");
        if (authentication.getLength() > 0) {
            d.authentication = authentication.item(0).getTextContent().trim();
        }
    }

    /**
     * The bean ids of the registered webscripts with their URL templates.
     */
    public Map<String, List<String>> getWebScripts() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Descriptor d : descriptors) {
            result.put(d.id, d.urls);
        }
        return result;
    }

    /**
     * Answers a request. path is the service path, e.g. "/faw/ezuno/user/jdoe"; parameters are decoded; userName
     * and password come from basic authentication (both may be null).
     */
    public Response dispatch(String method, String path, Map<String, String> parameters, String userName, String password) {
        for (Descriptor d : descriptors) {
            if (!d.method.equalsIgnoreCase(method)) {
                continue;
            }
            for (int i = 0; i < d.patterns.size(); i++) {
                Matcher m = d.patterns.get(i).matcher(path);
                if (m.matches()) {
                    Map<String, String> vars = new HashMap<>();
                    for (int g = 0; g < d.varNames.get(i).size(); g++) {
                        vars.put(d.varNames.get(i).get(g), org.springframework.extensions.surf.util.URLDecoder.decode(m.group(g + 1)));
                    }
                    return run(d, new Match(d.urls.get(i), vars), parameters, userName, password);
                }
            }
        }
        return error(404, "No webscript for " + method + " " + path);
    }

    private Response run(Descriptor d, Match match, Map<String, String> parameters, String userName, String password) {
        String user = Authorities.getTicketUser(parameters.get("alf_ticket"));
        if (user == null && userName != null) {
            user = Authorities.authenticate(userName, password);
        }
        // Only user and admin require a user here, so guest behaves like none: without credentials
        // the script runs with no user set, where the framework would run it as the guest user.
        if (user == null && ("user".equals(d.authentication) || "admin".equals(d.authentication))) {
            return error(401, "Authentication required for " + d.id);
        }
        if ("admin".equals(d.authentication) && !authorities.isAdminAuthority(user)) {
            return error(401, "Administrator authentication required for " + d.id);
        }
        // Only the format parameter chooses the template here, falling back to the descriptor's
        // default; the framework also accepts the format as a URL extension such as .json.
        String format = parameters.getOrDefault("format", d.defaultFormat);
        Status status = new Status();
        WebScriptRequest request = new WebScriptRequest() {
            @Override
            public String getParameter(String name) {
                return parameters.get(name);
            }

            @Override
            public Match getServiceMatch() {
                return match;
            }
        };
        AuthenticationUtil.clearCurrentSecurityContext();
        if (user != null) {
            AuthenticationUtil.setFullyAuthenticatedUser(user);
        }
        Authorities.setCurrentTicket(parameters.get("alf_ticket"));
        try {
            Map<String, Object> model = Transactions.doInTransaction(() -> d.bean.execute(request, status, new Cache()), false);
            Template template = freemarker.getTemplate(d.templateBase + "." + format + ".ftl");
            StringWriter out = new StringWriter();
            template.process(model, out);
            return new Response(status.getCode(), contentType(format), out.toString(), status.getLocation());
        } catch (WebScriptException e) {
            return error(e.getStatus(), e.getMessage());
        } catch (AccessDeniedException e) {
            return error(401, e.getMessage());
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
            Authorities.setCurrentTicket(null);
        }
    }

    private static String contentType(String format) {
        switch (format) {
            case "json":
                return "application/json;charset=UTF-8";
            case "xml":
                return "text/xml;charset=UTF-8";
            case "html":
                return "text/html;charset=UTF-8";
            default:
                return "text/plain;charset=UTF-8";
        }
    }

    private static Response error(int code, String message) {
        JSONObject status = new JSONObject().put("code", code);
        JSONObject body = new JSONObject().put("status", status).put("message", message);
        return new Response(code, contentType("json"), body.toString(), null);
    }
}
