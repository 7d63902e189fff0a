/*
 * Stand-in: the repository's authentication service, the members the module calls (the repository host is not
 * served). The in-memory implementation is org.alfresco.repo.standin.InMemoryAuthenticationService.
 */
package org.alfresco.service.cmr.security;

public interface AuthenticationService {

    boolean isCurrentUserTheSystemUser();

    String getCurrentTicket();

    String getNewTicket();
}
