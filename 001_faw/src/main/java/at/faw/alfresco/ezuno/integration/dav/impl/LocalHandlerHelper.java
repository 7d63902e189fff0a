/*
 * Adjusts milton's authorisation check so that a request whose resource couldn't be found is
 * refused, while any found resource goes through the usual HandlerHelper check with the same
 * arguments.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import io.milton.http.Auth;
import io.milton.http.AuthenticationService;
import io.milton.http.HandlerHelper;
import io.milton.http.HttpManager;
import io.milton.http.Request;
import io.milton.http.quota.StorageChecker;
import io.milton.resource.Resource;

import java.util.List;

public class LocalHandlerHelper extends HandlerHelper {

    public LocalHandlerHelper(AuthenticationService authenticationService) {
        super(authenticationService);
    }

    public LocalHandlerHelper(AuthenticationService authenticationService, List<StorageChecker> storageCheckers) {
        super(authenticationService, storageCheckers);
    }

    @Override
    public boolean checkAuthorisation(HttpManager manager, Resource resource, Request request, Request.Method method, Auth auth) {
        // A null resource returns false without calling the parent check at all, so the parent
        // never sees a missing resource.
        if (resource != null) {
            return super.checkAuthorisation(manager, resource, request, method, auth);
        }
        return false;
    }
}
