/*
 * JSON-mapped member of a group, either a user or a group, identified by authority type and short
 * name. Instances come from JSON, with unknown fields ignored, or from a Person or User, and those
 * two constructors always produce a USER member. Equality and hashing compare the authority type
 * exactly and the short name without regard to case, so USER "Alice" and USER "alice" count as one
 * member in a set.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMember extends JSONModel {

    public static String AUTHORITY_TYPE_GROUP = "GROUP";
    public static String AUTHORITY_TYPE_USER = "USER";

    private String authorityType;
    private String shortName;
    private String fullName;
    private String displayName;

    public GroupMember() {
    }
    
    /**
     * The person's full name fills both the full name and the display name.
     */
    public GroupMember(Person person) {
        this.authorityType = AUTHORITY_TYPE_USER;
        this.shortName = person.getUserName();
        this.fullName = person.getFullName();
        this.displayName = person.getFullName();
    }
    
    /**
     * Only the user name is copied, so the full name and display name stay null.
     */
    public GroupMember(User user) {
        this.authorityType = AUTHORITY_TYPE_USER;
        this.shortName = user.getUserName();
    }

    public String getAuthorityType() {
        return authorityType;
    }

    public void setAuthorityType(String authorityType) {
        this.authorityType = authorityType;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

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
     * True only for a USER member whose short name matches the user's name exactly, case included.
     * This is stricter than equals, which ignores case.
     */
    public boolean isUser(User user) {
        if (user == null) return false;
        if (!isUser()) return false;
        return Objects.equals(user.getUserName(), getShortName());
    }
    
    /**
     * Same exact, case-sensitive match as isUser(User), checked against the person's user name.
     */
    public boolean isPerson(Person person) {
        if (person == null) return false;
        if (!isUser()) return false;
        return Objects.equals(person.getUserName(), getShortName());
    }
    
    public boolean isGroup() {
        return AUTHORITY_TYPE_GROUP.equals(getAuthorityType());
    }
    
    public boolean isUser() {
        return AUTHORITY_TYPE_USER.equals(getAuthorityType());
    }

    /**
     * For authorityType={GROUP, USER} use authority as key
     */
    @Override
    public int hashCode() {
        // Lower-cases the short name so that the hash agrees with the case-insensitive equals.
        return new HashCodeBuilder()
                .append(getAuthorityType())
                .append(StringUtils.lowerCase(getShortName()))
                .toHashCode();
    }

    /**
     * For authorityType={GROUP, USER} use authority as key
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // GroupMember.
        if (other.getClass() != getClass()) return false;
        GroupMember rhs = (GroupMember) other;
        return new EqualsBuilder()
                .append(getAuthorityType(), rhs.getAuthorityType())
                .append(StringUtils.lowerCase(getShortName()), StringUtils.lowerCase(rhs.getShortName()))
                .isEquals();
    }
    

}
