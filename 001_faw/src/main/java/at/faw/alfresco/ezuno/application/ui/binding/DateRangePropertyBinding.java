/*
 * Binds a date range property to a panel holding a from picker, a "<>" label and a to picker. Both
 * pickers share one listener, so a change to either date rebuilds the whole Range from both
 * pickers and passes it through updateModel. An empty end is replaced by a fixed boundary date,
 * and when both ends are empty the value is null.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.common.support.EnumSupport;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.XDatePicker;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.Range;

public class DateRangePropertyBinding extends AbstractPropertyBinding <JComponent>{
	public enum Style {
		DATE,
		DATETIME;
	}
	
	/**
	 * Set only in createControl, so both pickers are null until getControl has run.
	 */
	private XDatePicker fromDatePicker;
	private XDatePicker toDatePicker;


	public DateRangePropertyBinding(FormFieldModel model, PropertyType propertyType) {
		super(model, propertyType);
	}
	
	@Override
	protected JComponent createControl() {
		Style style = EnumSupport.getEnum(Style.class, getModel().getFormField().getStyle(), Style.DATETIME);
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new GridBagLayout());
		
		fromDatePicker = style == Style.DATETIME ? factory.createDateTimePicker() : factory.createDatePicker();
		fromDatePicker.setEnabled(!isReadOnly());
		// One constraints object is reused for all three cells: fill stays horizontal and only
		// gridx and weightx change, so the pickers stretch equally and the label gets a small
		// share.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.gridx = 0;
		control.add(fromDatePicker, constraints);
		
		constraints.weightx = 0.1;
		constraints.gridx = 1;
		control.add(factory.createLabel("<>",SwingConstants.CENTER), constraints);
		
		toDatePicker = style == Style.DATETIME ? factory.createDateTimePicker() : factory.createDatePicker();
		toDatePicker.setEnabled(!isReadOnly());
		constraints.weightx = 1;
		constraints.gridx = 2;
		control.add(toDatePicker, constraints);
		
		return control;
	}

	@Override
	protected void bindControl(JComponent control) {
		DatePickerListener listener = new DatePickerListener();
		fromDatePicker.addPropertyChangeListener(listener);
		toDatePicker.addPropertyChangeListener(listener);
	}
	
	/**
	 * Unlike the single-date binding, validation and focus go to the whole from picker, not to its
	 * editor.
	 */
	@Override
	public JComponent getValidationControl() {
		return fromDatePicker;
	}
	
	@Override
	public Component getFocusableControl() {
		return fromDatePicker;
	}

	@Override
	protected Range<Date> getControlValue() {
		Date fromDate = fromDatePicker.getDate();
		Date toDate = toDatePicker.getDate();
		if (fromDate == null && toDate == null)
			return null;
		else {
			// open ends are replaced by fixed boundary dates
			fromDate = (fromDate == null) ? createDate(1900, 0, 1) : fromDate;
			toDate = (toDate == null) ? createDate(2999, 0, 1) : toDate;
			// Example: an empty from end and a set to end give a range that starts on 1 January
			// 1900 at midnight. Range.of orders the two bounds by their natural ordering, so a
			// from date after the to date is swapped.
			return Range.of(fromDate, toDate);
		}
	}
	
	/**
	 * Calendar months are zero-based, so month 0 is January; milliseconds are not reset and keep
	 * the value they had at the current time.
	 */
	protected Date createDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 0, 0, 0);
		return calendar.getTime();
	}
	
	@Override
	public void setControlValue(Object value) {
		// A bound that converts to null leaves its picker unchanged instead of clearing it, and a
		// range built from open ends comes back showing the 1900 and 2999 dates.
		if (value instanceof Range) {
			Range<?> range = (Range<?>) value;
			Date date = getDate(range.getMinimum());
			if (date != null)
				fromDatePicker.setDate(date);
			date = getDate(range.getMaximum());
			if (date != null)
				toDatePicker.setDate(date);
		}
		else {
			fromDatePicker.setDate(null);
			toDatePicker.setDate(null);
		}
	}
	
	/**
	 * Strings for either bound are parsed by the from picker; any other type, including null,
	 * gives null.
	 */
	protected Date getDate (Object value) {
		Date date = null;
		if (value instanceof Date)
			date = (Date) value;
		else if (value instanceof Calendar)
			date = ((Calendar) value).getTime();
		else if (value instanceof String)
			date = fromDatePicker.stringToDate((String)value);
		return date;
	}

	private class DatePickerListener implements ActionListener, PropertyChangeListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateModel();
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if ("date".equals(e.getPropertyName()))
				updateModel();
		}
	}
}
