/*
 * Stand-in: the repository's authority types (the repository host is not served). An authority name is classified by
 * its prefix, as the host does: GROUP_x is a group, ROLE_x a role, any other name a user.
 */
package org.alfresco.service.cmr.security;

public enum AuthorityType {
    ADMIN, EVERYONE, OWNER, GUEST, GROUP, ROLE, USER;

    public static AuthorityType getAuthorityType(String authority) {
        if (authority == null) {
            return USER;
        } else if (authority.equals("ROLE_ADMINISTRATOR")) {
            return ADMIN;
        } else if (authority.equals("GROUP_EVERYONE")) {
            return EVERYONE;
        } else if (authority.equals("ROLE_OWNER")) {
            return OWNER;
        } else if (authority.equalsIgnoreCase("ROLE_GUEST")) {
            return GUEST;
        } else if (authority.startsWith("GROUP_")) {
            return GROUP;
        } else if (authority.startsWith("ROLE_")) {
            return ROLE;
        }
        return USER;
    }
}
