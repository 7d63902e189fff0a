/*
 * Creates property bindings for form fields based on the property's value type. The public
 * overloads add defaults step by step and all end in the five-argument method. That method gets
 * the bare binding from the two-argument type switch and then wires the choice provider, publisher
 * and validator. Because that switch is an overridable instance method, a subclass that replaces
 * it changes the binding chosen by every overload while keeping the same wiring.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.choice.ChoiceAware;
import at.faw.alfresco.ezuno.application.ui.choice.ChoiceProvider;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.BackgroundColorPublisher;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.CompoundPublisher;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.ValidationPublisher;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;

public class PropertyBindingFactory {

    /**
     * Delegates with no choice provider and no validator, so the default publisher applies; the
     * reference argument is not passed on.
     */
    public PropertyBinding<?> createBinding(
            FormFieldModel model,
            ElementReference reference,
            PropertyType propertyType) {
        return createBinding(
                model,
                propertyType,
                null,
                null);
    }

    public PropertyBinding<?> createBinding(
            FormFieldModel model,
            PropertyType propertyType,
            ChoiceProvider<?> choiceProvider) {
        return createBinding(
                model,
                propertyType,
                choiceProvider,
                (Validator<Object>) null);
    }

    /**
     * The default publisher is a CompoundPublisher over a BackgroundColorPublisher and the field
     * model.
     */
    public PropertyBinding<?> createBinding(
            FormFieldModel model,
            PropertyType propertyType,
            ChoiceProvider<?> choiceProvider,
            Validator<Object> validator) {
        return createBinding(
                model,
                propertyType,
                choiceProvider,
                validator,
                new CompoundPublisher(new BackgroundColorPublisher(), model));
    }

    public PropertyBinding<?> createBinding(
            FormFieldModel model,
            PropertyType propertyType,
            ChoiceProvider<?> choiceProvider,
            Validator<Object> validator,
            ValidationPublisher publisher) {
        AbstractPropertyBinding<?> binding = createBinding(
                model,
                propertyType);
        // Only ChoiceAware bindings take the provider; for any other binding it is dropped.
        if (binding instanceof ChoiceAware) {
            ((ChoiceAware) binding).setChoiceProvider(choiceProvider);
        }
        // Publisher and validator are set on every binding, even when either is null.
        binding.setPublisher(publisher);
        binding.setValidator(validator);
        return binding;
    }

    public AbstractPropertyBinding<?> createBinding(
            FormFieldModel model,
            PropertyType propertyType) {

        // STRING, HTML and URI all get the plain string binding. A value type without a case falls
        // through to the exception, and a null value type makes the switch throw
        // NullPointerException.
        PropertyValueType valueType = propertyType.getValueType();
        switch (valueType) {
            case BOOLEAN:
                return new BooleanPropertyBinding(model, propertyType);
            case STRING:
                return new StringPropertyBinding(model, propertyType);
            case DATETIME:
                return new DatePropertyBinding(model, propertyType);
            case ID:
                return new IdPropertyBinding(model, propertyType);
            case HTML:
                return new StringPropertyBinding(model, propertyType);
            case DECIMAL:
                return new DecimalPropertyBinding(model, propertyType);
            case INTEGER:
                return new IntegerPropertyBinding(model, propertyType);
            case URI:
                return new StringPropertyBinding(model, propertyType);
        }

        throw new IllegalArgumentException("Unknown CMIS property type: " + propertyType);
    }

}
