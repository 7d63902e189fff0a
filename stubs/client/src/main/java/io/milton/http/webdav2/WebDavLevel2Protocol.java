/*
 * Stand-in: milton's WebDAV level-2 protocol (milton-server-ee, served by no registry): the handler of LOCK and
 * UNLOCK, which the community edition lacks.
 */
package io.milton.http.webdav2;

import io.milton.http.Handler;
import io.milton.http.HandlerHelper;
import io.milton.http.HttpExtension;
import io.milton.http.UrlAdapter;
import io.milton.http.http11.CustomPostHandler;
import io.milton.http.webdav.WebDavResponseHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WebDavLevel2Protocol implements HttpExtension {

    private final Set<Handler> handlers;

    public WebDavLevel2Protocol(WebDavResponseHandler responseHandler, HandlerHelper handlerHelper, UrlAdapter urlAdapter) {
        handlers = Set.of(new LockHandler(responseHandler, handlerHelper, urlAdapter));
    }

    @Override
    public Set<Handler> getHandlers() {
        return handlers;
    }

    @Override
    public List<CustomPostHandler> getCustomPostHandlers() {
        return Collections.emptyList();
    }
}
