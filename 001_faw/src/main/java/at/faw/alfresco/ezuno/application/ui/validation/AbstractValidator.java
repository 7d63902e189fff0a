/*
 * Base for validators that need localized texts; it looks up the resource map through the
 * application singleton's context on every call instead of keeping it.
 */
package at.faw.alfresco.ezuno.application.ui.validation;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.application.ResourceMap;

public abstract class AbstractValidator<T> implements Validator<T> {

	protected ResourceMap getResourceMap() {
		return BaseApplication.getInstance().getContext().getResourceMap();
	}
	
}
