/*
 * Forwards each result to a list of publishers in the order they were added, for example a
 * background tint plus a popup on the same control. Adding the same publisher twice makes it
 * publish twice, and removePublisher drops only its first occurrence.
 */
package at.faw.alfresco.ezuno.application.ui.validation.publisher;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class CompoundPublisher implements ValidationPublisher {
	
	private List<ValidationPublisher> publishers = new ArrayList<ValidationPublisher>();
	
	public CompoundPublisher() {
		// Both constructors replace the list made by the field initializer.
		this.publishers = new ArrayList<ValidationPublisher>(5);
	}
	
	public CompoundPublisher(ValidationPublisher... publishers) {
		this.publishers = new ArrayList<ValidationPublisher>();
		this.publishers.addAll(Arrays.asList(publishers));
	}

	@Override
	public void publish(JComponent control, ValidationResult result) {
		for (ValidationPublisher publisher : getPublishers()) {
			publisher.publish(control, result);
		}
	}

	protected List<ValidationPublisher> getPublishers() {
		return publishers;
	}
	
	public void addPublisher(ValidationPublisher publisher) {
		getPublishers().add(publisher);
	}
	
	public void removePublisher(ValidationPublisher publisher) {
		getPublishers().remove(publisher);
	}

}
