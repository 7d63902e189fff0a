/*
 * Stand-in: milton's enterprise builder (milton-server-ee, served by no registry). Of it only the WebDAV level-2
 * part the local drive needs: the community builder plus the LOCK and UNLOCK handlers.
 */
package io.milton.ent.config;

import io.milton.config.HttpManagerBuilder;
import io.milton.http.webdav.ResourceTypeHelper;
import io.milton.http.webdav.WebDavResponseHandler;
import io.milton.http.webdav2.WebDavLevel2Protocol;

public class HttpManagerBuilderEnt extends HttpManagerBuilder {

    @Override
    protected void buildProtocolHandlers(WebDavResponseHandler webdavResponseHandler, ResourceTypeHelper resourceTypeHelper) {
        super.buildProtocolHandlers(webdavResponseHandler, resourceTypeHelper);
        // the protocol handlers hold this list, so the manager built next finds LOCK and UNLOCK
        protocols.add(new WebDavLevel2Protocol(webdavResponseHandler, handlerHelper, urlAdapter));
    }
}
