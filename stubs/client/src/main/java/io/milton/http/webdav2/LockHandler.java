/*
 * Stand-in: milton's LOCK and UNLOCK handling (milton-server-ee, served by no registry). LOCK on a lockable resource
 * locks it, or refreshes the lock its If header names when the request has no body (200); LOCK on a free name in a
 * locking collection creates and locks an empty resource there (201); a missing parent is a conflict (409). A
 * granted lock is answered with the Lock-Token header and the lock discovery. UNLOCK with the resource's current
 * lock token in the Lock-Token header releases the lock (204); any other token is a conflict (409).
 */
package io.milton.http.webdav2;

import io.milton.common.Path;
import io.milton.http.Handler;
import io.milton.http.HandlerHelper;
import io.milton.http.HttpManager;
import io.milton.http.LockInfo;
import io.milton.http.LockInfoSaxHandler;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.LockToken;
import io.milton.http.Request;
import io.milton.http.Response;
import io.milton.http.UrlAdapter;
import io.milton.http.entity.StringEntity;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.LockedException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.PreConditionFailedException;
import io.milton.http.webdav.WebDavResponseHandler;
import io.milton.resource.LockableResource;
import io.milton.resource.LockingCollectionResource;
import io.milton.resource.Resource;

import java.io.IOException;

import org.xml.sax.SAXException;

public class LockHandler implements Handler {

    private final WebDavResponseHandler responseHandler;
    private final HandlerHelper handlerHelper;
    private final UrlAdapter urlAdapter;

    public LockHandler(WebDavResponseHandler responseHandler, HandlerHelper handlerHelper, UrlAdapter urlAdapter) {
        this.responseHandler = responseHandler;
        this.handlerHelper = handlerHelper;
        this.urlAdapter = urlAdapter;
    }

    @Override
    public String[] getMethods() {
        return new String[] { Request.Method.LOCK.code, Request.Method.UNLOCK.code };
    }

    @Override
    public boolean isCompatible(Resource resource) {
        return resource instanceof LockableResource;
    }

    @Override
    public void process(HttpManager manager, Request request, Response response) throws NotAuthorizedException, BadRequestException {
        String url = urlAdapter.getUrl(request);
        Path path = Path.path(url);
        Resource resource = manager.getResourceFactory().getResource(request.getHostHeader(), url);
        if (request.getMethod() == Request.Method.UNLOCK) {
            unlock(manager, request, response, resource);
            return;
        }
        Resource target = resource != null ? resource
                : manager.getResourceFactory().getResource(request.getHostHeader(), path.getParent().toString());
        if (resource == null && !(target instanceof LockingCollectionResource)) {
            responseHandler.respondConflict(target, response, request, "No collection to lock " + path.getName() + " in");
        } else if (!(target instanceof LockableResource)) {
            responseHandler.respondMethodNotAllowed(target, response, request);
        } else if (!handlerHelper.checkAuthorisation(manager, target, request)) {
            responseHandler.respondUnauthorised(target, response, request);
        } else {
            LockTimeout timeout = LockTimeout.parseTimeout(request);
            Long length = request.getContentLengthHeader();
            try {
                LockResult result;
                if (resource == null) {
                    LockToken token = ((LockingCollectionResource) target).createAndLock(path.getName(), timeout, lockInfo(request));
                    result = token == null ? LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED) : LockResult.success(token);
                } else if ((length == null || length == 0) && request.getIfHeader() != null) {
                    result = ((LockableResource) target).refreshLock(token(request.getIfHeader()), timeout);
                } else {
                    result = ((LockableResource) target).lock(timeout, lockInfo(request));
                }
                if (result.isSuccessful()) {
                    respondGranted(request, response, result.getLockToken(), resource == null ? Response.Status.SC_CREATED : Response.Status.SC_OK);
                } else {
                    response.setStatus(result.getFailureReason().status);
                }
            } catch (LockedException e) {
                responseHandler.respondLocked(request, response, target);
            } catch (PreConditionFailedException e) {
                responseHandler.respondPreconditionFailed(request, response, target);
            }
        }
    }

    private void unlock(HttpManager manager, Request request, Response response, Resource resource) throws NotAuthorizedException {
        String token = token(request.getLockTokenHeader());
        LockToken current = resource instanceof LockableResource ? ((LockableResource) resource).getCurrentLock() : null;
        if (resource == null) {
            responseHandler.respondNotFound(response, request);
        } else if (!(resource instanceof LockableResource)) {
            responseHandler.respondMethodNotAllowed(resource, response, request);
        } else if (!handlerHelper.checkAuthorisation(manager, resource, request)) {
            responseHandler.respondUnauthorised(resource, response, request);
        } else if (current == null || !current.tokenId.equals(token)) {
            responseHandler.respondConflict(resource, response, request, "Lock token " + token + " is not the resource's lock");
        } else {
            try {
                ((LockableResource) resource).unlock(token);
                responseHandler.respondNoContent(resource, response, request);
            } catch (PreConditionFailedException e) {
                responseHandler.respondPreconditionFailed(request, response, resource);
            }
        }
    }

    private static LockInfo lockInfo(Request request) throws BadRequestException {
        try {
            return LockInfoSaxHandler.parseLockInfo(request);
        } catch (IOException | SAXException e) {
            throw new BadRequestException("Unreadable lockinfo", e);
        }
    }

    /**
     * @return the token id in an If or Lock-Token header, e.g. "(&lt;opaquelocktoken:ID&gt;)" gives ID
     */
    private static String token(String header) {
        return header == null ? null : header.replaceFirst("(?s).*<opaquelocktoken:([^>]*)>.*", "$1");
    }

    private void respondGranted(Request request, Response response, LockToken token, Response.Status status) {
        Long seconds = token.timeout == null ? null : token.timeout.getSeconds();
        response.setStatus(status);
        response.setLockTokenHeader("<opaquelocktoken:" + token.tokenId + ">");
        response.setContentTypeHeader("application/xml; charset=utf-8");
        response.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
                + "<D:locktype><D:" + token.info.type.name().toLowerCase() + "/></D:locktype>"
                + "<D:lockscope><D:" + token.info.scope.name().toLowerCase() + "/></D:lockscope>"
                + "<D:depth>" + (token.info.depth == LockInfo.LockDepth.ZERO ? "0" : "infinity") + "</D:depth>"
                + "<D:owner>" + token.info.lockedByUser + "</D:owner>"
                + "<D:timeout>" + (seconds == null ? "Infinite" : "Second-" + seconds) + "</D:timeout>"
                + "<D:locktoken><D:href>opaquelocktoken:" + token.tokenId + "</D:href></D:locktoken>"
                + "<D:lockroot><D:href>" + request.getAbsoluteUrl() + "</D:href></D:lockroot>"
                + "</D:activelock></D:lockdiscovery></D:prop>"));
    }
}
