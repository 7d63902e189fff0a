package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.support.Focusable;
import at.faw.alfresco.ezuno.application.ui.support.Promptable;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationComponent;
import at.faw.alfresco.ezuno.common.adapter.ValueAdaptable;

import javax.swing.JComponent;

/**
 * Connects one property of a form field model to a Swing control of type C and keeps the two in
 * step.
 */
public interface PropertyBinding<C extends JComponent> extends ValidationComponent<Object>, ValueAdaptable, Focusable, Promptable {

    /**
     * Returns the property control
     */
    public abstract C getControl();

    /**
     * Updates the control
     */
    public abstract void updateControl();

    /**
     * Sets the value of the control
     */
    public abstract void setControlValue(Object value);

    /**
     * Restores the last value of the model and updates the control accordingly
     */
    public abstract void reset();

    /**
     * Restores the default value of the model and updates the control accordingly
     */
    public abstract void resetToDefault();

    /**
     * Clears the value of the model and updates the control accordingly
     */
    public abstract void clear();

    /**
     * For string controls, this decides whether text can be typed, while isReadOnly separately
     * disables the control.
     */
    public abstract boolean isEditable();

    public abstract boolean isRequired();

    /**
     * In the bindings shown, a read-only property gets a disabled control.
     */
    public abstract boolean isReadOnly();

}
