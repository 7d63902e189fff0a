package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionComponent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class for view components and dialogs whose {@code @Action} methods track enablement
 * properties: it keeps the property change listeners and fires the changes.
 */
public abstract class AbstractActionComponent implements ActionComponent {

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return propertyChangeSupport.getPropertyChangeListeners();
    }

    /**
     * Nothing is fired when old and new value are equal and not null.
     */
    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Tells the listeners that the property may have changed without giving values (both null),
     * so they read it again; used for computed properties such as an action's enabled state.
     */
    public void firePropertyChange(String propertyName) {
        firePropertyChange(propertyName, null, null);
    }
}
