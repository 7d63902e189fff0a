/*
 * Stand-in: the webscript framework's declarative webscript (the webscript framework is not served): executeImpl
 * builds the model that the webscript's template renders. execute(...) is how the dispatcher
 * (servlet.WebScriptServlet) runs it.
 */
package org.springframework.extensions.webscripts;

import java.util.HashMap;
import java.util.Map;

public abstract class DeclarativeWebScript {

    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        return new HashMap<>();
    }

    /**
     * Runs the webscript; never returns null.
     */
    public final Map<String, Object> execute(WebScriptRequest req, Status status, Cache cache) {
        Map<String, Object> model = executeImpl(req, status, cache);
        return model == null ? new HashMap<>() : model;
    }
}
