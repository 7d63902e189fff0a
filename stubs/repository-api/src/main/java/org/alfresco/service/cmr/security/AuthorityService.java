/*
 * Stand-in: the repository's authority service, the members the module calls (the repository host is not served).
 * The in-memory implementation is org.alfresco.repo.standin.InMemoryAuthorityService.
 */
package org.alfresco.service.cmr.security;

import java.util.Set;

public interface AuthorityService {

    boolean isAdminAuthority(String authorityName);

    /**
     * Whether the current (run-as) user has admin rights.
     */
    boolean hasAdminAuthority();

    /**
     * The members of a group of the given type (null = any type), only the direct ones when immediate.
     */
    Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate);
}
