/*
 * Changes how milton's default HTTP/1.1 response handler answers unauthorised requests: the status
 * is set to 403 Forbidden and the event is logged, instead of using the parent's response for that
 * case.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import io.milton.http.AuthenticationService;
import io.milton.http.Request;
import io.milton.http.Response;
import io.milton.http.http11.ContentGenerator;
import io.milton.http.http11.DefaultHttp11ResponseHandler;
import io.milton.http.http11.ETagGenerator;
import io.milton.resource.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHttp11ResponseHandler extends DefaultHttp11ResponseHandler {

    private static final Logger logger = LoggerFactory.getLogger(LocalHttp11ResponseHandler.class);

    public LocalHttp11ResponseHandler(AuthenticationService authenticationService, ETagGenerator eTagGenerator,
                                      ContentGenerator contentGenerator) {
        super(authenticationService, eTagGenerator, contentGenerator);
    }

    @Override
    public void respondUnauthorised(Resource resource, Response response, Request request) {
        logger.info("respondUnauthorised: return status: {}", Response.Status.SC_FORBIDDEN);
        // Only the status is set here; no body and no authentication header are written.
        response.setStatus(Response.Status.SC_FORBIDDEN);
    }

}
