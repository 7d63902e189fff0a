package at.faw.alfresco.ezuno.application.ui.form;

import java.beans.PropertyChangeListener;

/**
 * Common cross model type interface.
 * 
 */
public interface FormElementModel {

	/**
	 * True if the value differs from its persisted state.
	 */
	public boolean isDirty();

	/**
	 * Returns the validation state of the model's value.
	 */
	public boolean isValid();

	/**
	 * Returns the value to its persisted state.
	 */
	public void reset();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

}
