/*
 * Mirrors the CMIS property types as a local enum and gives the Java class each type's values use.
 * ID, HTML, STRING and URI map to String, DATETIME to Calendar, DECIMAL to BigDecimal.
 */
package at.faw.alfresco.ezuno.model.remote.type;

import java.math.BigDecimal;
import java.util.Calendar;

public enum PropertyValueType {
	BOOLEAN,
	ID,
	INTEGER,
	DATETIME,
	DECIMAL,
	HTML,
	STRING,
	URI;

	public static PropertyValueType getValueType(org.apache.chemistry.opencmis.commons.enums.PropertyType type) {
		// Switching on a null type throws NullPointerException, and an unmatched constant returns
		// null.
		switch (type) {
			case BOOLEAN:
				return BOOLEAN;
			case DATETIME:
				return DATETIME;
			case DECIMAL:
				return DECIMAL;
			case HTML:
				return HTML;
			case ID:
				return ID;
			case INTEGER:
				return INTEGER;
			case STRING:
				return STRING;
			case URI:
				return URI;
			default:
				return null;
		}
	}

	/**
	 * A null type throws NullPointerException, and an unmatched constant falls back to
	 * Object.class.
	 */
	public static Class<?> getValueClass(PropertyValueType type) {
		switch (type) {
			case BOOLEAN:
				return Boolean.class;
			case DATETIME:
				return Calendar.class;
			case DECIMAL:
				return BigDecimal.class;
			case HTML:
				return String.class;
			case ID:
				return String.class;
			case INTEGER:
				return Integer.class;
			case STRING:
				return String.class;
			case URI:
				return String.class;
			default:
				return Object.class;
		}
	}
}
