/*
 * Wraps an element id string and splits it once, at construction, into a plain id part and a
 * version part through ElementIdUtil. Equality, hash and natural order all use the full string.
 * compareIdPart and isEqualIdPart compare only the plain id, so two versions of one element differ
 * as Identity objects but match by id part.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Identity implements Comparable<Identity> {
    
    /**
     * Version suffix that marks a private working copy. It is matched at the end of the version
     * part without regard to case.
     */
    public static final String PWC_VERSION = "pwc";
    
    private String identity;
    private String idPart;
    private String versionPart;
    
    public Identity(String identity) {
        this.identity = identity;
        this.idPart = ElementIdUtil.extractPlainId(identity);
        this.versionPart = ElementIdUtil.extractVersion(identity);
    }
    
    public String getIdPart() { return idPart;}
    public String getVersionPart() {return versionPart;}
    
    public boolean isPrivateWorkingCopyVersion() {
        return StringUtils.endsWithIgnoreCase(getVersionPart(), PWC_VERSION);
    }
    
    public String getIdentity() {
        return identity;
    }
    
    
    public static Identity create(String identity) {
        return new Identity(identity);
    }
    
    @Override
    public String toString() {
        return getIdentity();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) return false;
        Identity rhs = (Identity)obj;
        return new EqualsBuilder()
            .append(getIdentity(), rhs.getIdentity())
            .isEquals();
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getIdentity())
                .toHashCode();
    }
    
    @Override
    public int compareTo(Identity o) {
        // A null argument sorts after this identity.
        if (o == null) return -1;
        return new CompareToBuilder()
            .append(getIdentity(), o.getIdentity())
            .toComparison();
    }
    
    /**
     * Orders by the plain id part only and ignores the version. A null argument gives 1.
     */
    public int compareIdPart(Identity other) {
        if (other == null) return 1;
        if (other == this) return 0;
        if (other.getIdPart() == null) return -11;
        if (getIdPart() == null) return 1;
        if (other == this) return 0;
        return ObjectUtils.compare(getIdPart(), other.getIdPart());
    }
    
    public boolean isEqualIdPart(Identity other) {
        if (other == null) return false;
        if (other == this) return true;
        return Objects.equals(getIdPart(), other.getIdPart());
    }
    
    /**
     * A version part made only of whitespace counts as having no version.
     */
    public boolean hasVersion() {
        return StringUtils.isNotBlank(getVersionPart());
    }
    
    public boolean hasIdentity() {
        return StringUtils.isNotBlank(getIdentity());
    }
}
