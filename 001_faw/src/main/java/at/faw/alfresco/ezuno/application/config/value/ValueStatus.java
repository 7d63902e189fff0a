package at.faw.alfresco.ezuno.application.config.value;

/**
 * ValueImpl starts as PERSISTENT unless setStatus changes it.
 */
public enum ValueStatus {

	/**
	 * Value is stored persistent
	 */
	PERSISTENT,
	
	/**
	 * Value is static and will be treated as constant
	 */
	STATIC,
	
	/**
	 * Value is only used during runtime
	 */
	TRANSIENT;
}
