/*
 * Replaces milton's handler-driven authentication with a fixed identity: each request gets an Auth
 * whose user and password are both ezuno, and authentication is reported as present and not
 * failed. These two overrides don't consult the handlers passed to the constructor.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import io.milton.http.Auth;
import io.milton.http.AuthenticationHandler;
import io.milton.http.AuthenticationService;
import io.milton.http.Request;
import io.milton.resource.Resource;

import java.util.List;

public class LocalAuthenticationService extends AuthenticationService {

    public LocalAuthenticationService(List<AuthenticationHandler> authenticationHandlers) {
        super(authenticationHandlers);
    }

    @Override
    public AuthenticationService.AuthStatus authenticate(Resource resource, Request request) {
        Auth auth = new Auth("ezuno", "ezuno");
        request.setAuthorization(auth);
        // The false flag marks the login as not failed.
        return new AuthenticationService.AuthStatus(auth, false);
    }

    @Override
    public boolean authenticateDetailsPresent(Request request) {
        Auth auth = new Auth("ezuno", "ezuno");
        request.setAuthorization(auth);
        return true;
    }

}
