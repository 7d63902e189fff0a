/*
 * Pairs a Swing control with an optional validator and an optional publisher: validate runs the
 * validator and hands its result to the publisher, together with the control that subclasses
 * return from getValidationControl. Concrete subclasses must also supply isValid from Validatable.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

import at.faw.alfresco.ezuno.application.ui.validation.publisher.ValidationPublisher;

import javax.swing.JComponent;

public abstract class AbstractValidationComponent<T> implements ValidationComponent<T>, Validator<T> {
	private Validator<T> validator;
	private ValidationPublisher publisher;
	
	@Override
	public void setValidator(Validator<T> validator) {
		this.validator = validator;
	}
	
	protected Validator<T> getValidator() {
		return validator;
	}

	@Override
	public void setPublisher(ValidationPublisher publisher) {
		this.publisher = publisher;
	}
	
	protected ValidationPublisher getPublisher() {
		return publisher;
	}
	
	@Override
	public abstract JComponent getValidationControl();
	
	@Override
	public ValidationResult validate(T value) {
		Validator<T> validator = getValidator();
		if (validator == null) {
			// Without a validator every value passes and nothing is published, so the control
			// keeps whatever an earlier publish left on it.
			return ValidationResultImpl.ok();
		}
		ValidationResult result = validator.validate(value);
		ValidationPublisher publisher = getPublisher();
		if (publisher != null) {
			// OK results are published too, so a publisher can undo an earlier error marking.
			publisher.publish(getValidationControl(), result);
		}
		return result;
	}
}
