package at.faw.alfresco.ezuno.application.ui.form;

import at.faw.alfresco.ezuno.application.ui.validation.publisher.ValidationPublisher;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

/**
 * A form field's model. It joins change tracking and validation publishing with the field
 * definition, its property type and a property value that can be read and set.
 */
public interface FormFieldModel extends FormElementModel, ValidationPublisher {

	public String getProperty();

    public PropertyType getPropertyType();
	
	public FormField getFormField();
	
	public void setPropertyValue(Object value);
	
	public Object getPropertyValue();

}
