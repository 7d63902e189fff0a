package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.application.ui.validation.AbstractValidationComponent;
import at.faw.alfresco.ezuno.application.ui.validation.CompoundValidator;
import at.faw.alfresco.ezuno.application.ui.validation.MandatoryValidator;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.common.adapter.ValueAdapter;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

/**
 * Binds one form field model value to a lazily created Swing control. Control changes go to the
 * model, and model changes go back to the control. Validation uses the inherited validator.
 */
public abstract class AbstractPropertyBinding<C extends JComponent>
		extends AbstractValidationComponent<Object> implements PropertyBinding<C> {
	private PropertyType propertyType;
	private ValueAdapter adapter;
	private C control;
	private Object oldModelValue;

	private FormFieldModel model;

	private boolean refreshing;

	protected AbstractPropertyBinding(FormFieldModel model, PropertyType propertyType) {
		this.propertyType = propertyType;
		this.model = model;

		// Captured once at construction; reset() restores this value, not the value at the last
		// save.
		oldModelValue = getModelValue();
	}

	/**
	 * @see PropertyBinding#setAdapter(ValueAdapter)
	 */
	@Override
	public void setAdapter(ValueAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Returns the value adapter used between control and model.
	 * 
	 * @return The value adapter, may be <code>null</code>.
	 */
	public ValueAdapter getAdapter() {
		return adapter;
	}

	@Override
	public JComponent getValidationControl() {
		return getControl();
	}
	
	@Override
	public Component getFocusableControl() {
		return getControl();
	}

	protected FormFieldModel getModel() {
		return model;
	}

	@Override
	public C getControl() {
		// The field is assigned before initializeControl, so getControl calls made during
		// initialisation return this instance instead of recursing. Control listeners are attached
		// last, so the initial fill cannot trigger a model write.
		if (control == null) {
			control = createControl();
			initializeControl(control);
			model.addPropertyChangeListener(new ModelPropertyChangeListener());
			bindControl(control);
		}
		return control;
	}

	protected abstract C createControl();

	protected void initializeControl(C control) {
		// For required fields the mandatory check always runs first; any existing validator is
		// kept behind it.
		if (isRequired()) {
			CompoundValidator<Object> validator = new CompoundValidator<>();
			validator.getValidators().add(new MandatoryValidator());
			if (getValidator() != null)
				validator.getValidators().add(getValidator());
			setValidator(validator);
		}
		updateControl();
	}

	protected abstract void bindControl(C control);

	protected String getProperty() {
		return propertyType.getId();
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	/**
	 * This implementation sets the value to <code>null</code>.
	 * 
	 * @see at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding#clear()
	 */
	@Override
	public void clear() {
		// Runs under the refresh guard so control listeners fired by setControlValue do not write
		// back into the model.
		runWithLock(new Runnable() {
			@Override
			public void run() {
				setControlValue(null);
				setModelValue(null);
			}
		});
	}

	/**
	 * This implementation resets the value to at the time when the binding was created.
	 * 
	 * @see at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding#reset()
	 */
	@Override
	public void reset() {
		runWithLock(new Runnable() {
			@Override
			public void run() {
				setControlValue(oldModelValue);
				setModelValue(oldModelValue);
			}
		});
	}

	/**
	 * This implementation sets the value to its default value.
	 * 
	 * @see at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding#resetToDefault()
	 */
	@Override
	public void resetToDefault() {
		runWithLock(new Runnable() {
			@Override
			public void run() {
				Object defaultValue = getDefaultValue();
				setControlValue(defaultValue);
				setModelValue(defaultValue);
			}
		});
	}

	/**
	 * Returns the default value of this binding.
	 * 
	 * @return The default value.
	 */
	protected Object getDefaultValue() {
		List<?> defaultValue = getPropertyType().getDefaultValue();
		if (defaultValue == null)
			return null;
		if (isMultiValued())
			return defaultValue;
		// Single-valued properties take only the first default; an empty list yields null.
		return defaultValue.isEmpty() ? null : defaultValue.iterator().next();
	}

	/**
	 * The default implementation reads the value from the GUI control. In
	 * addition, it validates the read value.
	 * <p>
	 * For all the sub classes the method {@link #getControlValue()} has to be overwritten.
	 * </p> 
	 * 
	 * @see at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding#updateModel()
	 */
	public final void updateModel() {
		runWithLock(new Runnable() {
			@Override
			public void run() {
				// Read-only bindings never copy the control value into the model.
				if (!isReadOnly()) {
					Object value = getControlValue();
					if (adapter != null)
						value = adapter.controlToModel(value);
					// An invalid value leaves the model unchanged; the control keeps showing the
					// rejected input.
					if (doValidate(value))
						setModelValue(value);
				}
			}
		});
	}

	/**
	 * Checks the value with the <code>validator</code>.
	 * 
	 * @param value
	 *            The value.
	 * @return <code>true</code> if valid
	 */
	protected boolean doValidate(Object value) {
		ValidationResult result = validate(value);
		// A null result from the validator counts as valid.
		return result == null ? true : result.isValid();
	}

	/**
	 * This implementation checks if the model value is valid.
	 */
	@Override
	public ValidationResult isValid() {
		Object value = getModelValue();
		return validate(value);
	}

	@Override
	public ValidationResult validate(Object value) {
		// Read-only bindings always report valid, whatever the value.
		if (isReadOnly())
			return ValidationResultImpl.ok();
		return super.validate(value);
	}

	/**
	 * <p>
	 * Updates the view from the model.
	 * </p>
	 * 
	 * @see PropertyBinding#updateControl()
	 */
	@Override
	public void updateControl() {
		runWithLock(new Runnable() {
			@Override
			public void run() {
				Object value = getModelValue();
				// The result is ignored; the model value is shown in the control even when
				// invalid.
				doValidate(value);
				if (adapter != null)
					value = adapter.modelToControl(value);
				setControlValue(value);
			}
		});
	}

	/**
	 * Returns the value from the GUI control.
	 * 
	 * @return The value from the GUI control.
	 */
	protected abstract Object getControlValue();

	/**
	 * Sets the value on the GUI control.
	 * @param value The value. 
	 */
	@Override
	public abstract void setControlValue(Object value);

	/**
	 * Returns the value from the <code>model</code>.
	 * 
	 * @return The value from the <code>model</code>.
	 */
	public final Object getModelValue() {
		return model.getPropertyValue();
	}

	/**
	 * Sets the value on the <code>model</code>.
	 * @param value The value.
	 */
	protected final void setModelValue(Object value) {
		model.setPropertyValue(value);
	}

	protected boolean isRefreshing() {
		return refreshing;
	}

	protected void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/**
	 * Reentrancy guard. A nested call while a refresh is running is dropped, not deferred. For
	 * example, setControlValue fires a control listener, which calls updateModel, which returns at
	 * once. The flag is always cleared, even if the runnable throws.
	 */
	protected synchronized void runWithLock(Runnable runnable) {
		if (isRefreshing())
			return;
		try {
			setRefreshing(true);
			runnable.run();
		} finally {
			setRefreshing(false);
		}
	}

	@Override
	public boolean isRequired() {
		// A form field setting overrides the property type; null means not set.
		Boolean flag = getModel().getFormField().getMandatory();
		if (flag != null)
			return flag.booleanValue();
		return getPropertyType().isRequired();
	}

	@Override
	public boolean isReadOnly() {
		Boolean flag = getModel().getFormField().getUpdatable();
		if (flag != null)
			return !flag.booleanValue();
		return !getPropertyType().isUpdatable();
	}

	protected boolean isMultiValued() {
		return getPropertyType().isMulti();
	}

	@Override
	public boolean isEditable() {
		Boolean flag = getModel().getFormField().getEditable();
		if (flag != null)
			return flag.booleanValue();
		// Without a form field setting, only open-choice properties are editable.
		return getPropertyType().isOpenChoice();
	}

	protected boolean isCopyable() {
		Boolean flag = getModel().getFormField().getCopyable();
		if (flag != null)
			return flag.booleanValue();
		// Not copyable unless the form field enables it.
		return false;
	}

	private class ModelPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any non-null event refreshes the control, whatever property name it carries.
			if (evt != null) {
				updateControl();
			}
		}
	}
	
	/**
	 * Does nothing by default; bindings with a text editor override this.
	 */
	@Override
	public void prompt(String text, Color foreground, Color background) {}
}
