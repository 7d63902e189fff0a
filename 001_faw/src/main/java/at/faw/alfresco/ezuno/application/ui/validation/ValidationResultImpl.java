/*
 * Validation result with a fixed severity and message, built through one factory per severity;
 * only the OK factory carries no message.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

public class ValidationResultImpl implements ValidationResult {

	private ValidationSeverity severity;
	private String message;
	
	public static ValidationResult error(String message) {
		return new ValidationResultImpl(ValidationSeverity.ERROR, message);
	}
	
	public static ValidationResult warning(String message) {
		return new ValidationResultImpl(ValidationSeverity.WARN, message);
	}
	
	public static ValidationResult info(String message) {
		return new ValidationResultImpl(ValidationSeverity.INFO, message);
	}
	public static ValidationResult ok() {
		// The null message makes BackgroundColorPublisher clear the tooltip and PopupPublisher
		// show nothing.
		return new ValidationResultImpl(ValidationSeverity.OK, null);
	}
	
	protected ValidationResultImpl(ValidationSeverity severity, String message) {
		this.severity = severity;
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public boolean isValid() {
		// Only OK counts as valid, so a warning or info result also stops a CompoundValidator and
		// is returned as its result.
		return severity == ValidationSeverity.OK;
	}

	@Override
	public ValidationSeverity getSeverity() {
		return severity;
	}

}
