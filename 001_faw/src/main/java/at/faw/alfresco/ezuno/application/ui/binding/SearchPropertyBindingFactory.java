/*
 * Chooses bindings for search forms. Date-time, decimal and integer properties get range bindings
 * that take a lower and an upper bound, while all other types map as in PropertyBindingFactory.
 * Overriding the two-argument method is enough, since every inherited overload builds through it
 * and keeps the publisher and validator wiring.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;

public class SearchPropertyBindingFactory extends PropertyBindingFactory {

    @Override
    public AbstractPropertyBinding<?> createBinding(
            FormFieldModel model,
            PropertyType propertyType) {

        PropertyValueType valueType = propertyType.getValueType();
        switch (valueType) {
            case BOOLEAN:
                return new BooleanPropertyBinding(model, propertyType);
            case STRING:
                return new StringPropertyBinding(model, propertyType);
            case DATETIME:
                return new DateRangePropertyBinding(model, propertyType);
            case ID:
                return new IdPropertyBinding(model, propertyType);
            case HTML:
                return new StringPropertyBinding(model, propertyType);
            case DECIMAL:
                return new DecimalRangePropertyBinding(model, propertyType);
            case INTEGER:
                return new IntegerRangePropertyBinding(model, propertyType);
            case URI:
                return new StringPropertyBinding(model, propertyType);
        }

        throw new IllegalArgumentException("Unknown CMIS property type: " + propertyType);
    }

}
