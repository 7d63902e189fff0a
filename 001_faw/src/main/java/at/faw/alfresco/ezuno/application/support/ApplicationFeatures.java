package at.faw.alfresco.ezuno.application.support;

/**
 * Specifies application features to toggle functionality.
 * 
 */
public interface ApplicationFeatures {

	/**
	 * When tested with isBooleanPropertyEnabled, only the value "true" (any case) turns this
	 * feature on.
	 */
	public static final String FEATURE_INBOX = "ezuno.feature.inbox";

}
