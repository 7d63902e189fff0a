package at.faw.alfresco.ezuno.application.actions;

import java.beans.PropertyChangeListener;

/**
 * Component for all actions that require property change notification for
 * things like enablement and icon state.
 * 
 */
public interface ActionComponent {

	/**
	 * Add the specified {@code PropertyChangeListener} to the list of listeners
	 * for PropertyChange events.
	 * 
	 * @param listener
	 *            listener to add
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Remove the specified {@code PropertyChangeListener} to the list of
	 * listeners for PropertyChange events.
	 * 
	 * @param listener
	 *            listener to remove
	 */
	void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Retrieve all attached {@code PropertyChangeListener} for this component.
	 * 
	 * @return array of all listeners assigned
	 */
	PropertyChangeListener[] getPropertyChangeListeners();

	/**
	 * Notify all {@code PropertyChangeListeners} of a change in a property
	 * value.
	 * 
	 * @param propertyName
	 *            name of the property that has changed
	 * @param oldValue
	 *            old property value
	 * @param newValue
	 *            new property value
	 */
	void firePropertyChange(String propertyName, Object oldValue, Object newValue);

}
