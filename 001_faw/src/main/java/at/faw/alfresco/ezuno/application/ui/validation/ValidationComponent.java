/*
 * Contract for a component that checks values of type T with a pluggable validator and reports the
 * results, through a publisher, on the control it exposes.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

import at.faw.alfresco.ezuno.application.ui.validation.publisher.ValidationPublisher;

import javax.swing.JComponent;

public interface ValidationComponent<T> extends Validatable {
	void setValidator(Validator<T> validator);
	void setPublisher(ValidationPublisher publisher);
	JComponent getValidationControl();
}
