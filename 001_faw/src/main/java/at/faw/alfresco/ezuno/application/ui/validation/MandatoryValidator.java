/*
 * Fails null values and empty strings with a localized message; a string of blanks and any
 * non-string object pass.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

public class MandatoryValidator extends AbstractValidator<Object> {

	private String message;
	
	private String getValidationMessage() {
		// The message is read from resources on the first failure and then cached for the life of
		// this validator.
		if (message == null) {
			message = getResourceMap().getString("mandatoryValidator.message");
		}
		return message;
	}
	
	@Override
	public ValidationResult validate(Object value) {
		if (value == null) {
			return ValidationResultImpl.error(getValidationMessage());
		} else if (value instanceof String && ((String)value).isEmpty()) {
			return ValidationResultImpl.error(getValidationMessage());
		}
		return ValidationResultImpl.ok();
	}

}
