/*
 * Adds no behaviour to StringPropertyBinding; its constructor only forwards the field model and
 * property type.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

public class HtmlPropertyBinding extends StringPropertyBinding {
	public HtmlPropertyBinding(FormFieldModel model, PropertyType propertyType) {
		super(model, propertyType);
	}
}
