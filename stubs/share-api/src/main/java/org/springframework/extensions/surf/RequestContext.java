/*
 * Stand-in: the web UI framework's request context (the web UI server is not served); it carries the request's user.
 */
package org.springframework.extensions.surf;

import org.springframework.extensions.webscripts.connector.User;

public interface RequestContext {

    /** The user of the request, or null for a request without one. */
    User getUser();
}
