/*
 * Basic auth handler that never inspects what the client sent: each method overwrites the
 * request's authorization with a Basic credential built from the configured user name, used as
 * both name and password, and reports success.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.http11.auth.BasicAuthHandler;
import io.milton.resource.Resource;

public class LocalAuthHandler extends BasicAuthHandler {

    private String user;

    public LocalAuthHandler(String user) {
        this.user = user;
    }

    protected String getUser() {
        return user;
    }

    @Override
    public boolean credentialsPresent(Request request) {
        // Read through getUser so a subclass can supply another name; the local variable shadows
        // the field.
        String user = getUser();
        request.setAuthorization(new Auth(Auth.Scheme.BASIC, user, user));
        return true;
    }

    @Override
    public Object authenticate(Resource resource, Request request) {
        String user = getUser();
        request.setAuthorization(new Auth(Auth.Scheme.BASIC, user, user));
        // The returned user name becomes the authenticated principal handed on to milton.
        return user;
    }

    @Override
    public boolean supports(Resource r, Request request) {
        String user = getUser();
        request.setAuthorization(new Auth(Auth.Scheme.BASIC, user, user));
        return true;
    }

    @Override
    public boolean isCompatible(Resource resource, Request request) {
        String user = getUser();
        request.setAuthorization(new Auth(Auth.Scheme.BASIC, user, user));
        return true;
    }

}
