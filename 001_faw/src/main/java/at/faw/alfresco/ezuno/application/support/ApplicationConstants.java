package at.faw.alfresco.ezuno.application.support;

/**
 * Constants used in the application.
 * 
 */
public abstract class ApplicationConstants {

	/**
	 * Determines if the provided system property has been set.
	 * 
	 * @param property
	 *            the name of the system property
	 * @return <code>true</code> if the property has been set, otherwise
	 *         <code>false</code>
	 */
	public static boolean isPropertySet(final String property) {
		// Only an absent property counts as unset. Any stored value, including "false", counts as
		// set.
		return System.getProperty(property) != null;
	}

	/**
	 * Sets the system property to the given value
	 * 
	 * @param property
	 *            the system property e.g.
	 *            ApplicationFeatures.FEATURE_INBOX
	 * @param value
	 *            the value of the system property e.g. 0, 1, "some string", etc.
	 * @param override
	 *            <code>true</code> to override the system property, otherwise
	 *            <code>false</code>
	 */
	public static void setProperty(final String property, final Object value,
			boolean override) {
		// An existing value wins unless override is true. The value is stored via String.valueOf,
		// so a null value is stored as the text "null". Example: setProperty(FEATURE_INBOX, 1,
		// false) leaves an existing "0" unchanged.
		if (!isPropertySet(property) || override)
			System.setProperty(property, String.valueOf(value));
	}

	/**
	 * Determines if the boolean system property is <code>true</code> or not.
	 * 
	 * @param property
	 *            the system property e.g.
	 *            ApplicationFeatures.FEATURE_INBOX
	 * @return <code>true</code> if the property has been set and is true,
	 *         otherwise <code>false</code>
	 */
	public static boolean isBooleanPropertyEnabled(final String property) {
		// Boolean.valueOf yields true only for "true", in any letter case. An absent property, "1"
		// or "yes" all yield false, so setProperty(p, 1, true) does not enable p here.
		return Boolean.valueOf(System.getProperty(property));
	}
}
