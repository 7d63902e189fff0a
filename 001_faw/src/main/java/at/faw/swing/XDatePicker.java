package at.faw.swing;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.jdesktop.swingx.JXDatePicker;

public class XDatePicker extends JXDatePicker {
	private static final long serialVersionUID = 1L;

	public XDatePicker() {
		super();
	}

	/**
	 * Reads a date as the picker's formats write it, trying them in order; failing that, as an
	 * ISO 8601 date or date-time (with or without offset, a missing offset meaning this picker's
	 * time zone). Blank or unreadable text gives null.
	 */
	public Date stringToDate(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String trimmed = text.trim();
		DateFormat[] formats = getFormats();
		if (formats != null) {
			for (DateFormat format : formats) {
				ParsePosition position = new ParsePosition(0);
				Date date = format.parse(trimmed, position);
				if (date != null && position.getIndex() == trimmed.length()) {
					return date;
				}
			}
		}
		ZoneId zone = getTimeZone().toZoneId();
		try {
			return Date.from(OffsetDateTime.parse(trimmed).toInstant());
		} catch (DateTimeParseException e) {
			// next form
		}
		try {
			return Date.from(LocalDateTime.parse(trimmed).atZone(zone).toInstant());
		} catch (DateTimeParseException e) {
			// next form
		}
		try {
			return Date.from(LocalDate.parse(trimmed).atStartOfDay(zone).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
