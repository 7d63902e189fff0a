/*
 * Stand-in: the repository's authority service over the static Authorities registry (the repository host is not
 * served). Admins are the System user and the members (also indirect) of GROUP_ALFRESCO_ADMINISTRATORS.
 */
package org.alfresco.repo.standin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authority.UnknownAuthorityException;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;

public class InMemoryAuthorityService implements AuthorityService {

    @Override
    public boolean isAdminAuthority(String authorityName) {
        if (authorityName == null) {
            return false;
        }
        if (AuthenticationUtil.SYSTEM_USER_NAME.equals(authorityName)) {
            return true;
        }
        for (String member : getContainedAuthorities(null, Authorities.ADMINISTRATORS, false)) {
            if (member.equalsIgnoreCase(authorityName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAdminAuthority() {
        return isAdminAuthority(AuthenticationUtil.getRunAsUser());
    }

    @Override
    public Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate) {
        if (!Authorities.groupExists(name)) {
            throw new UnknownAuthorityException("An authority was not found for " + name);
        }
        Set<String> all = new LinkedHashSet<>();
        collect(name, immediate, all, new LinkedHashSet<>());
        Set<String> result = new LinkedHashSet<>();
        for (String authority : all) {
            if (type == null || AuthorityType.getAuthorityType(authority) == type) {
                result.add(authority);
            }
        }
        return result;
    }

    private void collect(String group, boolean immediate, Set<String> into, Set<String> seen) {
        if (!seen.add(group)) {
            return;
        }
        Set<String> members = Authorities.getMembers(group);
        if (members == null) {
            return;
        }
        for (String member : members) {
            into.add(member);
            if (!immediate && member.startsWith(Authorities.GROUP_PREFIX)) {
                collect(member, false, into, seen);
            }
        }
    }
}
