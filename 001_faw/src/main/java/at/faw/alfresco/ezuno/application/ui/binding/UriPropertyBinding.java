/*
 * Behaves exactly like StringPropertyBinding; its only member is a constructor that passes both
 * arguments on.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

public class UriPropertyBinding extends StringPropertyBinding {

    public UriPropertyBinding(FormFieldModel model, PropertyType propertyType) {
        super(model, propertyType);
    }

}
