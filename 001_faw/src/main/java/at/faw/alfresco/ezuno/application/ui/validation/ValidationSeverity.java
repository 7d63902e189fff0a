/*
 * Severities ordered by declaration, OK lowest and ERROR highest; compare uses that order and
 * ignores which constant it is called on, so ERROR.compare(INFO, WARN) is negative.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

import java.util.Comparator;

public enum ValidationSeverity implements Comparator<ValidationSeverity> {
	OK, INFO, WARN, ERROR;

	@Override
	public int compare(ValidationSeverity o1, ValidationSeverity o2) {
		return o1.compareTo(o2);
	}
}
