package at.faw.swing;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdesktop.swingx.calendar.CalendarUtils;

/**
 * Date picker that also edits the time of day. The editor shows and reads date and time (a date
 * alone is read as well). A day picked in the month view keeps the time of the date shown before,
 * where the plain picker would set the start of the day.
 */
public class XDateTimePicker extends XDatePicker {
	private static final long serialVersionUID = 1L;

	public XDateTimePicker() {
		super();
		setFormats(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
				DateFormat.getDateInstance(DateFormat.MEDIUM));
	}

	/**
	 * A day picked in the month view arrives as the month view's selection, at the start of the
	 * day. Such a date takes the time of day of the current date. A date with a time, or one
	 * that is not the month view's selection, is set as it is.
	 */
	@Override
	public void setDate(Date date) {
		Date current = getDate();
		// The super constructor sets a first date before the month view exists.
		if (date != null && current != null && getMonthView() != null) {
			Calendar day = Calendar.getInstance(getTimeZone());
			day.setTime(date);
			Calendar time = Calendar.getInstance(getTimeZone());
			time.setTime(current);
			if (CalendarUtils.isStartOfDay(day) && !CalendarUtils.isStartOfDay(time)
					&& date.equals(getMonthView().getSelectionDate())) {
				day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
				day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				day.set(Calendar.SECOND, time.get(Calendar.SECOND));
				day.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
				date = day.getTime();
			}
		}
		super.setDate(date);
	}
}
