/*
 * Receives a validation result and presents it on the given control.
 */
package at.faw.alfresco.ezuno.application.ui.validation.publisher;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;

import javax.swing.JComponent;

public interface ValidationPublisher {
	void publish(JComponent control, ValidationResult result);
}
