/*
 * Outcome of one validation: a severity, an optional message and whether it counts as valid.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

public interface ValidationResult {
	String getMessage();
	boolean isValid();
	ValidationSeverity getSeverity();
}
