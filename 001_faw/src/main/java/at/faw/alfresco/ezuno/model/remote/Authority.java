package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * The "authority" of a site membership answer: a user ({@code authorityType} USER with userName,
 * firstName, lastName) or a group (GROUP with shortName, fullName "GROUP_x" and displayName).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Authority extends JSONModel {

    public static final String AUTHORITY_TYPE_GROUP = "GROUP";
    public static final String AUTHORITY_TYPE_USER = "USER";

    private String authorityType;
    private String userName;
    private String firstName;
    private String lastName;
    private String shortName;
    private String fullName;
    private String displayName;

    public String getAuthorityType() {
        return authorityType;
    }

    public void setAuthorityType(String authorityType) {
        this.authorityType = authorityType;
    }

    /**
     * @return the user name; for a group its authority name (e.g. "GROUP_sales").
     */
    public String getUserName() {
        return userName != null ? userName : fullName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * @return the full name as answered (for users the answer holds the user name here).
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @param withUserName
     *        if the user name should follow in brackets, e.g. "Jane Doe (jdoe)".
     * @return for a group its display name, for a user the first and the last name; without
     *         these, the user name.
     */
    public String getFullName(boolean withUserName) {
        if (AUTHORITY_TYPE_GROUP.equals(authorityType) && StringUtils.isNotBlank(displayName)) {
            return withUserName ? displayName + " (" + getUserName() + ")" : displayName;
        }
        return Person.fullName(firstName, lastName, getUserName(), withUserName);
    }
}
