/*
 * Runs a list of validators in order and returns the first result that is not valid, skipping null
 * results. An empty list, or one where all pass, yields OK; for example, with a mandatory check
 * first, an empty string returns that check's error and the later validators are never called.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

import java.util.ArrayList;
import java.util.List;

public class CompoundValidator<T> implements Validator<T> {
	private List<Validator<T>> validators = new ArrayList<Validator<T>>();

	@Override
	public ValidationResult validate(T value) {
		for (Validator<T> validator : validators) {
			ValidationResult result = validator.validate(value);
			if (result != null && !result.isValid()) {
				return result;
			}
		}
		return ValidationResultImpl.ok();
	}

	/**
	 * A null list is ignored and the current one is kept; otherwise the given list itself is
	 * stored, so later changes to it affect validation.
	 */
	public void setValidators(List<Validator<T>> validators) {
		if (validators != null) {
			this.validators = validators;
		}
	}
	
	public List<Validator<T>> getValidators() {
		// Returns the live list, so callers may add validators to it directly.
		return validators;
	}
	
}
