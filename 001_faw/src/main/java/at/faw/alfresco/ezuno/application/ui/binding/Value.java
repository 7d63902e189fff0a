package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.model.forms.FormFieldValue;

import java.util.Objects;

/**
 * A choice for a property binding: the raw property value together with the label shown for it.
 * Two choices are equal when their raw values are equal, whatever their labels, so a typed or
 * stored value finds the labelled choice it belongs to.
 */
public class Value {

    private final Object value;
    private final String label;

    /**
     * A null label shows the value itself.
     */
    public Value(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * A Value is returned as it is; any other object (for example text typed into an editable
     * combo box) becomes an unlabelled Value.
     */
    public static Value create(Object value) {
        if (value instanceof Value) {
            return (Value) value;
        }
        if (value instanceof FormFieldValue) {
            return create((FormFieldValue) value);
        }
        return new Value(value, null);
    }

    /**
     * A configured form field value carries its data, which is shown as it is.
     */
    public static Value create(FormFieldValue value) {
        return new Value(value.getData(), null);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Value)) {
            return false;
        }
        return Objects.equals(value, ((Value) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * Combo boxes and lists show this text.
     */
    @Override
    public String toString() {
        return label != null ? label : Objects.toString(value, "");
    }
}
