package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Version number support. Is generic and can be used, for example, for logging
 * version numbers or any hierarchical version string builders. Objects of this
 * class are comparable by comparing their version numbers as natural strings
 * 
 */
public class VersionNumber implements Comparable<VersionNumber> {

	/** version number */
	private String version;

	/**
	 * Creates a new version number object with the provided hierarchy based
	 * version identifiers.
	 * 
	 * @param parts
	 *            parts of version string
	 */
	public VersionNumber(String... parts) {
		// Parts are joined with dots, so ("1", "2", "3") gives "1.2.3".
		this(StringUtils.join(parts, "."));
	}

	/**
	 * Creates a new version number object with the provided hierarchy based
	 * version identifiers.
	 * 
	 * @param parts
	 *            parts of version string
	 */
	public VersionNumber(int... parts) {
		// Example: (1, 10, 2) gives "1.10.2".
		this(StringUtils.join(parts, '.'));
	}

	/**
	 * Creates a new version number for the provided version string. Whitespace
	 * will be removed on construction.
	 * 
	 * @param version
	 *            version string
	 */
	public VersionNumber(String version) {
		super();
		// All whitespace is removed, not only at the ends. Example: " 1. 2 " becomes "1.2". A null
		// input becomes "", so version is never null.
		this.version = StringUtils.trimToEmpty(StringUtils
				.deleteWhitespace(version));
	}

	/**
	 * Gets the version number
	 * 
	 * @return version number
	 */
	public String getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(VersionNumber o) {
		// A null argument ranks above this object, so isLowerThan(null) is true and
		// isHigherThan(null) is false.
		if (o == null) {
			return -1;
		}
		return NaturalStringComparator.compareNatural(getVersion(),
				o.getVersion());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// The classes must match exactly, so a subclass instance is never equal to a plain
		// VersionNumber.
		if (obj.getClass() != getClass()) {
			return false;
		}
		VersionNumber rhs = (VersionNumber) obj;
		return new EqualsBuilder().append(getVersion(), rhs.getVersion())
				.isEquals();
	}

	/**
	 * Checks whether this versionNumber is equal or higher than the provided
	 * version
	 * 
	 * @param versionNumber
	 *            version number to check
	 * @return true if this version number is equal or higher than the provided
	 *         version number, false otherwise
	 */
	public boolean isEqualOrHigherThan(VersionNumber versionNumber) {
		return compareTo(versionNumber) >= 0;
	}

	/**
	 * Checks whether this versionNumber is higher than the provided version
	 * 
	 * @param versionNumber
	 *            version number to check
	 * @return true if this version number is higher than the provided version
	 *         number, false otherwise
	 */
	public boolean isHigherThan(VersionNumber versionNumber) {
		return compareTo(versionNumber) > 0;
	}

	/**
	 * Checks whether this versionNumber is equal or lower than the provided
	 * version
	 * 
	 * @param versionNumber
	 *            version number to check
	 * @return true if this version number is equal or lower than the provided
	 *         version number, false otherwise
	 */
	public boolean isEqualOrLowerThan(VersionNumber versionNumber) {
		return compareTo(versionNumber) <= 0;
	}

	/**
	 * Checks whether this versionNumber is lower than the provided version
	 * 
	 * @param versionNumber
	 *            version number to check
	 * @return true if this version number is lower than the provided version
	 *         number, false otherwise
	 */
	public boolean isLowerThan(VersionNumber versionNumber) {
		return compareTo(versionNumber) < 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes only the version string, which keeps hashCode consistent with equals.
		return new HashCodeBuilder(17, 37).append(getVersion()).toHashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// SHORT_PREFIX_STYLE is inherited from the commons-lang base class of this package's
		// ToStringStyle. The output looks like "VersionNumber[1.2.3]".
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(getVersion()).build();
	}
}
