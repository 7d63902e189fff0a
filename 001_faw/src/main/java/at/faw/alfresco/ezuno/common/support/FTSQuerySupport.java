/*
 * Provides helpers for date literals in queries and for comparing type names. Dates are formatted
 * into double-quoted strings with two shared SimpleDateFormat instances, and text in either of
 * those two patterns is parsed back. Query names are compared after dropping a leading prefix
 * part.
 */
package at.faw.alfresco.ezuno.common.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class FTSQuerySupport {

	/**
	 * Both formats are shared, mutable static instances, so param formats only while holding the
	 * format's lock.
	 */
	public static SimpleDateFormat DF_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	public static SimpleDateFormat DF_DATE = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * When formatted, now still gives only the date part, because it uses DF_DATE. Unformatted, it
	 * gives the current epoch milliseconds, while today gives the start of the day.
	 */
	public static String now(boolean format) {
		Date time = new Date();
		return format ? param(DF_DATE, time) : String.valueOf(time.getTime());
	}

	public static String today(boolean format) {
		Date time = DateUtils.truncate(new Date(), Calendar.DATE);
		return format ? param(DF_DATE, time) : String.valueOf(time.getTime());
	}

	public static String param(DateFormat format, Date time) {
		String text;
		synchronized (format) {
			text = format.format(time);
		}
		return new StringBuilder().append("\"").append(text).append("\"").toString();
	}

	public static String param(DateFormat format, long time) {
		return param(format, new Date(time));
	}

	public static Date parse(String time) {
		try {
			// The full timestamp pattern is tried first, then the date-only pattern. A parse
			// failure is rethrown as IllegalArgumentException.
			return DateUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd");
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String toQueryName(String type) {

		type = StringUtils.trimToEmpty(type);
		// A null type becomes empty. With more than two colon-separated parts, the first is
		// dropped, so P:cm:titled becomes cm:titled, while cm:titled is unchanged.
		String[] parts = StringUtils.split(type, ":");

		if (parts.length > 2) {
			parts = Arrays.copyOfRange(parts, 1, parts.length);
			type = StringUtils.join(parts, ":");
		}

		return type;
	}

	public static boolean equalQueryName(String first, String second) {
		return toQueryName(first).equals(toQueryName(second));
	}
}
