/*
 * Holds one field's current value next to the value it was created with, and reports the field as
 * dirty whenever the two differ. Setting a value fires a property change named by the property id.
 * Publishing a validation result replaces the stored result and fires PROP_VALID. reset writes the
 * original value back through the same setter, so listeners are notified of it too.
 */
package at.faw.alfresco.ezuno.application.ui.form;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.Objects;

import javax.swing.JComponent;

/**
 * A simple {@link FormFieldModel} keeping track of the field type, the persisted and the changed value.
 * 
 */
public class ValueFormFieldModel extends AbstractFormElementModel implements FormFieldModel {

    /**
     * Property for the validation state.
     * 
     * @see #isValid()
     */
    public static final String PROP_VALID = "valid";
    
    private FormField formField;
	private PropertyType propertyType;
	private Object value;
	/**
	 * Only the constructor assigns this, so it stays the baseline that dirty checks and reset
	 * compare against.
	 */
	private Object persistentValue;
	private ValidationResult result;
	
	public ValueFormFieldModel(FormField formField, PropertyType propertyType, Object value) {
		super();
		this.formField = formField;
		this.propertyType = propertyType;
		this.persistentValue = value;
		this.value = value;
		// Validation starts out as passed until a result is published.
		this.result = ValidationResultImpl.ok();
	}
	
	@Override
	public String getProperty() {
		return propertyType.getId();
	}
	
	@Override
	public PropertyType getPropertyType() {
		return propertyType;
	}
	
	@Override
	public FormField getFormField() {
		return formField;
	}
	
	@Override
	public final void setPropertyValue(Object value) {
		Object oldValue = getPropertyValue();
		this.value = value;
		// The event name is the property type's id, which is the same key FormModel uses for this
		// model.
		firePropertyChange(getProperty(), oldValue, this.value);
	}
	
	@Override
	public Object getPropertyValue() {
		return value;
	}

	@Override
	public boolean isDirty() {
		// Objects.equals treats two nulls as equal, so a field that started null and is still null
		// is clean.
		return !Objects.equals(value, persistentValue);
	}

	@Override
	public boolean isValid() {
		// A null result is treated as valid.
		return (result == null || result.isValid());
	}
	
	public ValidationResult getResult() {
		return result;
	}
	
	@Override
	public void reset() {
		setPropertyValue(persistentValue);
	}

	@Override
	public void publish(JComponent control, ValidationResult result) {
		ValidationResult oldValue = this.result;
		this.result = result;
		firePropertyChange(PROP_VALID, oldValue, this.result);
	}

}
