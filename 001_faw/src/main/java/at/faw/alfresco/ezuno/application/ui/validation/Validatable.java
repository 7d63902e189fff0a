/*
 * Lets a component report its own validation state as a full result with severity and message
 * rather than a boolean.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

public interface Validatable {
	ValidationResult isValid();
}
