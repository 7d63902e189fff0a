package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a site memberships answer (/api/sites/{site}/memberships): the role and the
 * authority holding it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteMember extends JSONModel {

    private String role;
    private Authority authority;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Authority getAuthority() {
        return authority;
    }

    public void setAuthority(Authority authority) {
        this.authority = authority;
    }
}
