/*
 * Stand-in: the repository's authentication service over the static Authorities registry (the repository host is not
 * served).
 */
package org.alfresco.repo.standin;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthenticationService;

public class InMemoryAuthenticationService implements AuthenticationService {

    @Override
    public boolean isCurrentUserTheSystemUser() {
        return AuthenticationUtil.isRunAsUserTheSystemUser();
    }

    @Override
    public String getCurrentTicket() {
        return Authorities.ticketOf(currentUser());
    }

    @Override
    public String getNewTicket() {
        return Authorities.newTicket(currentUser());
    }

    private static String currentUser() {
        String user = AuthenticationUtil.getRunAsUser();
        if (user == null) {
            throw new AlfrescoRuntimeException("No user is authenticated");
        }
        return user;
    }
}
