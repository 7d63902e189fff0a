/*
 * Gives Value implementations typed access on top of their plain string value. getValue(Class)
 * converts the stored string through one shared Spring ConversionService. setValue(T) converts any
 * object to a string and stores it through the subclass's setValue(String). The shared converter
 * is Spring's default set plus converters for Locale, ObjectPath, Date in ISO-8601-style patterns,
 * and WindowState as Jackson JSON. The added parsers for Locale, Date and WindowState return null
 * instead of throwing on bad input. Boolean, emptiness and number helpers build on getValue, and
 * the number helpers give 0 when no value is stored.
 */
package at.faw.alfresco.ezuno.application.config.value;

import at.faw.alfresco.ezuno.application.ui.window.WindowState;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.ConfigurableConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

public abstract class AbstractValue implements Value {

	private static final ConversionService CONVERTER;
	/**
	 * Used for every Date-to-String conversion; the Z pattern writes the zone as a numeric offset
	 * such as +0100.
	 */
	private static final String ISO_8601_DATE_FULL = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Parsing tries these patterns in order and the first one that consumes the whole string wins,
	 * so a date-only string gives midnight in the default time zone.
	 */
	private static final String[] ISO_8601_DATE_ALL = { "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
			ISO_8601_DATE_FULL };

	static {
		// The converters added below extend Spring's defaults, which already cover strings to
		// numbers, booleans and enums; the result is one static instance shared by every
		// AbstractValue.
		ConfigurableConversionService converter = new DefaultConversionService();
		converter.addConverter(new Converter<Locale, String>() {
			@Override
			public String convert(Locale source) {
				return source == null ? null : source.toString();
			}
		});
		converter.addConverter(new Converter<String, Locale>() {
			@Override
			public Locale convert(String source) {
				// Blank text means no locale; malformed text such as 'e' makes LocaleUtils throw,
				// which is also turned into null.
				if (StringUtils.isBlank(source)) {
					return null;
				}
				try {
					return LocaleUtils.toLocale(source);
				}
				catch(Exception ex) {
					// ignore here
				}
				return null;
			}
		});
		converter.addConverter(new Converter<ObjectPath, String>() {
			@Override
			public String convert(ObjectPath source) {
				return source == null ? null : source.toPathString();
			}
		});
		converter.addConverter(new Converter<String, ObjectPath>() {
			@Override
			public ObjectPath convert(String source) {
				return source == null ? null : ObjectPath.trimToNull(source);
			}
		});
		converter.addConverter(new Converter<String, Date>() {
			@Override
			public Date convert(String source) {
				if (StringUtils.isBlank(source)) {
					return null;
				}
				try {
					return DateUtils.parseDate(source, ISO_8601_DATE_ALL);
				}
				catch(ParseException ex) {
					// Ignore: return null
				}
				return null;
			}
		});
		converter.addConverter(new Converter<Date, String>() {
			@Override
			public String convert(Date source) {
				if (source == null) {
					return null;
				}
				try {
					// A new formatter per call avoids sharing one non-thread-safe SimpleDateFormat
					// among all callers of the static converter.
					return new SimpleDateFormat(ISO_8601_DATE_FULL).format(source);
				}
				catch(Exception ex) {
					// Ignore: return null
				}
				return null;
			}
		});
		converter.addConverter(new Converter<WindowState, String>() {
			@Override
			public String convert(WindowState source) {
				if (source == null) {
					return null;
				}
				try {
					// If serialization fails, the result is null, so setValue stores null for that
					// WindowState.
					ObjectMapper objectMapper = new ObjectMapper();
					return objectMapper.writeValueAsString(source);
				}
				catch(Exception ex) {
					// Ignore: return null
				}
				return null;
			}
		});
		converter.addConverter(new Converter<String, WindowState>() {
			@Override
			public WindowState convert(String source) {
				if (source == null) {
					return null;
				}
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// Malformed or mismatched JSON gives null instead of an exception.
					return objectMapper.readValue(source, WindowState.class);
				}
				catch(Exception ex) {
					// Ignore: return null
				}
				return null;
			}
		});
		CONVERTER = converter;
	}

	@Override
	public <T> T getValue(Class<T> type) {
		return convert(type, getValue());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected <T> T convert(Class<T> target, Object value) {
		// A null value or null target returns null before any converter lookup.
		if (value == null || target == null) {
			return null;
		}
		Class<?> source = value.getClass();
		if (CONVERTER.canConvert(source, target)) {
			return CONVERTER.convert(value, target);
		}
		// With no conversion path this throws rather than returning null.
		throw new IllegalArgumentException("Unable to convert value from type " + source + " to type " + target);
	}

	@Override
	public <T> void setValue(T value) {
		// Null stays null; the String overload is the more specific match for the call below, so
		// this does not recurse, and a subclass's own handling of stored strings applies.
		String convertedValued = convert(String.class, value);
		setValue(convertedValued);
	}

	public boolean isTrue() {
		// True only for 'true' in any letter case; null, blank or any other text gives false.
		return Boolean.valueOf(getValue());
	}

	public boolean isFalse() {
		return !isTrue();
	}

	public boolean isEmpty() {
		// Only null or zero-length counts as empty; whitespace-only text does not.
		return StringUtils.isEmpty(getValue());
	}

	public int getInteger() {
		// Null or empty text gives 0, because Spring's string-to-number converter returns null for
		// empty input; text such as 'abc' throws ConversionFailedException instead.
		Integer value = getValue(Integer.class);
		return value == null ? 0 : value;
	}

	public double getDouble() {
		// Same rules as getInteger, so null or empty gives 0.0.
		Double value = getValue(Double.class);
		return value == null ? 0 : value;
	}
}
