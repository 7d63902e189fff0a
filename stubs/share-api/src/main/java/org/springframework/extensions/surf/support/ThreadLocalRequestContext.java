/*
 * Stand-in: the web UI framework's request context bound to the thread that serves the request (the web UI server
 * is not served). Creating one binds it to the current thread, as the host does at the start of a request.
 */
package org.springframework.extensions.surf.support;

import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.webscripts.connector.User;

public class ThreadLocalRequestContext implements RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final User user;

    public ThreadLocalRequestContext(User user) {
        this.user = user;
        CURRENT.set(this);
    }

    public static RequestContext getRequestContext() {
        return CURRENT.get();
    }

    @Override
    public User getUser() {
        return user;
    }
}
