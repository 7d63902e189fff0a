/*
 * Typed read and write access to a value, converting to and from a requested class.
 */
package at.faw.alfresco.ezuno.application.config.value;

public interface Convertible {

	<T> T getValue(Class<T> type);

	<T> void setValue(T value);
}
