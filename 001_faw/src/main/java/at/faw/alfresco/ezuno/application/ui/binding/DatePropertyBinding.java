/*
 * Binds a property to a single date picker, which shows either date only or date and time
 * depending on the form field's style, with DATETIME passed as the fallback. A change of the
 * picker's date property runs updateModel, which turns the Date into a Calendar, applies the
 * adapter and validation, and stores it in the model. Model values of type Date, Calendar or
 * String are shown in the picker.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.common.support.EnumSupport;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.XDatePicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.prompt.PromptSupport;

public class DatePropertyBinding extends AbstractPropertyBinding <XDatePicker> {
	public enum Style {
		DATE,
		DATETIME;
	}

	public DatePropertyBinding(FormFieldModel model, PropertyType propertyType) {
		super(model, propertyType);
	}

	@Override
	protected XDatePicker createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		Style style = EnumSupport.getEnum(Style.class, getModel().getFormField().getStyle(), Style.DATETIME);
		XDatePicker control = style == Style.DATETIME ? factory.createDateTimePicker() : factory.createDatePicker();
		control.setEnabled(!isReadOnly());
		return control;
	}

	@Override
	protected void bindControl(XDatePicker control) {
		control.addPropertyChangeListener(new DatePickerListener());
	}

	/**
	 * Validation feedback and focus go to the picker's text editor, not to the whole picker
	 * component.
	 */
	@Override
	public JComponent getValidationControl() {
		return getControl().getEditor();
	}
	
	@Override
	public Component getFocusableControl() {
		return getControl().getEditor();
	}

	@Override
	protected Object getControlValue() {
		// An empty picker gives null; otherwise the date is copied into a new Calendar in the
		// default time zone and locale.
		Date date = getControl().getDate();
		if (date == null)
			return null;
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getControl().getDate());
			return cal;
		}
	}

	@Override
	public void setControlValue(Object value) {
		JXDatePicker control = getControl();
		control.setDate(getDate(value));
	}
	
	/**
	 * Any other type, including null, yields null, which clears the picker.
	 */
	protected Date getDate (Object value) {
		Date date = null;
		if (value instanceof Date)
			date = (Date) value;
		else if (value instanceof Calendar)
			date = ((Calendar) value).getTime();
		else if (value instanceof String)
			date = getControl().stringToDate((String)value);
		return date;
	}

	private class DatePickerListener implements ActionListener, PropertyChangeListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateModel();
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// setControlValue changes this property too, but it runs inside runWithLock, so the
			// nested updateModel returns at once while refreshing is set.
			if ("date".equals(e.getPropertyName()))
				updateModel();
		}
	}

	@Override
	public void prompt(String text, Color foreground, Color background) {
		// PromptSupport shows the text in the given colours on the editor while the editor is
		// empty.
		XDatePicker control = getControl();
		if (control != null) {
			PromptSupport.init(text, foreground, background, control.getEditor());
		}
	}

}
