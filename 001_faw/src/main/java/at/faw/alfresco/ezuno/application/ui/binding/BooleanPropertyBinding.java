/*
 * Binds a property to a check box. The box is disabled for read-only fields, each click runs
 * updateModel to write the checked state back as a Boolean, and model values reach the box through
 * setControlValue.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JCheckBox;

public class BooleanPropertyBinding extends AbstractPropertyBinding <JCheckBox> {
	public BooleanPropertyBinding(FormFieldModel model, PropertyType propertyType) {
		super(model, propertyType);
	}

	@Override
	protected JCheckBox createControl() {
		JCheckBox checkBox = ComponentFactory.getInstance().createCheckBox();
		checkBox.setEnabled(!isReadOnly());
		return checkBox;
	}

	@Override
	protected void bindControl(JCheckBox control) {
		control.addActionListener(new ButtonListener());
	}

	@Override
	protected Object getControlValue() {
		return getControl().isSelected();
	}

	@Override
	public void setControlValue(Object value) {
		// Boolean values are used as they are, while strings go through Boolean.parseBoolean, so
		// only "true" in any letter case checks the box and "yes" leaves it clear; null and any
		// other type clear it.
		if (value instanceof Boolean)
			getControl().setSelected((Boolean)value);
		else if (value instanceof String)
			getControl().setSelected(Boolean.parseBoolean(Objects.toString(value)));
		else
			getControl().setSelected(false);
	}

	private class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateModel();
		}

	}

}
