package at.faw.alfresco.ezuno.application.config.value;

/**
 * A string setting value with an optional default and a status; setters return the value for
 * chaining.
 */
public interface Value extends Convertible {
	
	String getValue();
	
	Value setValue(String value);
	
	Value setAsDefault();
	
	boolean hasDefault();
	
	/**
	 * If default is available the default will be set, otherwise we will revert value
	 * to <code>null</code>.
	 */
	Value resetToDefault();
	
	/**
	 * Value is considered dirty if current value if different to default value.
	 */
	boolean isDirty();
	
	ValueStatus getStatus();
	
	Value setStatus(ValueStatus status);
}
