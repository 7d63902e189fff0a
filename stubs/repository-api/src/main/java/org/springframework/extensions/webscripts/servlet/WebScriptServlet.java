/*
 * Stand-in: the webscript framework's servlet (the webscript framework is not served). Mounted at e.g.
 * /alfresco/service/*, its init loads the repository context from the class path (init parameter "contextConfigLocation",
 * default classpath:alfresco/application-context.xml, which loads the installed modules) and answers requests through
 * WebScriptDispatcher: the path after the mount selects the webscript; alf_ticket or basic authentication names the user.
 */
package org.springframework.extensions.webscripts.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.extensions.webscripts.WebScriptDispatcher;

public class WebScriptServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_CONTEXT = "classpath:alfresco/application-context.xml";

    private transient ConfigurableApplicationContext context;
    private transient WebScriptDispatcher dispatcher;

    @Override
    public void init() throws ServletException {
        String location = getInitParameter("contextConfigLocation");
        try {
            // This stub builds and owns its own context from the class path; the framework's
            // servlet instead uses the web application context that the web app has already
            // started.
            context = new ClassPathXmlApplicationContext(location == null ? DEFAULT_CONTEXT : location);
            dispatcher = new WebScriptDispatcher(context);
        } catch (Exception e) {
            throw new ServletException("Cannot load the repository context", e);
        }
    }

    public ConfigurableApplicationContext getApplicationContext() {
        return context;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        req.getParameterMap().forEach((name, values) -> parameters.put(name, values.length == 0 ? null : values[0]));
        String userName = null;
        String password = null;
        String authorization = req.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            userName = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? "" : pair.substring(colon + 1);
        }
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        WebScriptDispatcher.Response response = dispatcher.dispatch(req.getMethod(), path, parameters, userName, password);
        resp.setStatus(response.getStatus());
        if (response.getLocation() != null) {
            resp.setHeader("Location", response.getLocation());
        }
        resp.setContentType(response.getContentType());
        byte[] body = response.getBody().getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(body.length);
        resp.getOutputStream().write(body);
    }

    @Override
    public void destroy() {
        if (context != null) {
            context.close();
        }
    }
}
