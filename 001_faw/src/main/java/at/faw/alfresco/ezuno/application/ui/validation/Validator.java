/*
 * Checks one value and returns a result describing whether, and how, it failed.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

public interface Validator<T> {
	ValidationResult validate(T value);
}
