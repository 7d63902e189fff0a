/*
 * Builds display strings for form fields and forms from two sources: an explicit Label on the form
 * element, and fallback metadata from a PropertyType or ElementType. Every lookup goes through
 * getLabel, which prefers literal text and otherwise resolves a resource id through the
 * application's ResourceMap. The property or element type is consulted only when that lookup
 * yields null.
 */
package at.faw.alfresco.ezuno.model.forms.support;

import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.FormElement;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.Label;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.application.Application;
import at.faw.application.ResourceMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to format form elements properly.
 */
public class FormsSupport {
    public static String getPropertyLabel(FormField formField, PropertyType propertyType) {
        return getPropertyLabel(formField, propertyType, false);
    }

    /**
     * The label comes from the element's name label or, failing that, the property's display name.
     * An explicit mandatory flag on the field wins over the property's required flag, so a field
     * with mandatory false gets no star even for a required property. For example, label "Title",
     * mandatory null, required true, showType true, id "title" and a value type whose name() is
     * STRING give "Title* (title=STRING)".
     */
    public static String getPropertyLabel(FormField formField, PropertyType propertyType, boolean showType) {
        String label = getFormElementName(formField);
        if(label == null) {
            label = propertyType.getDisplayName();
        }

        StringBuilder sb = new StringBuilder(label);
        Boolean mandatory = formField.getMandatory();
        if(mandatory != null ? mandatory : propertyType.isRequired()) {
            sb.append("*");
        }
        if(showType) {
            sb.append(" (");
            sb.append(propertyType.getId());
            sb.append("=");
            sb.append(propertyType.getValueType().name());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Same precedence as the label: the element's own description wins, otherwise the property's
     * description, which may itself be null.
     */
    public static String getPropertyDescription(FormElement formElement, PropertyType propertyType) {
        String label = getFormElementDescription(formElement);
        if(label == null) {
            label = propertyType.getDescription();
        }
        return label;
    }

    public static String getFormElementName(FormElement formElement) {
        return getLabel(formElement.getName());
    }

    public static String getFormElementDescription(FormElement formElement) {
        return getLabel(formElement.getDescription());
    }

    /**
     * Literal text is used only when non-empty; an empty text falls through to the resource id,
     * and that lookup's result is returned as-is. Null comes back when there is no label or when
     * neither text nor id is set, and that null is what triggers the callers' fallbacks.
     */
    protected static String getLabel(Label label) {
        if(label != null) {
            String text = label.getText();
            if(text != null && !text.isEmpty()) {
                return text;
            }
            else {
                String id = label.getId();
                if(id != null) {
                    ResourceMap resourceMap = getResourceMap();
                    return resourceMap.getString(id);
                }
            }
        }
        return null;
    }

    /**
     * Unlike the property variants, a null element type is tolerated. Because of trimToEmpty the
     * result is never null: no label and no type give the empty string.
     */
    public static String getFormName(Form form, ElementType elementType) {
        String label = getFormElementName(form);
        if(label == null && elementType != null) {
            label = elementType.getDisplayName();
        }
        return StringUtils.trimToEmpty(label);
    }

    public static String getFormDescription(Form form, ElementType elementType) {
        String label = getFormElementDescription(form);
        if(label == null && elementType != null) {
            label = elementType.getDescription();
        }
        return StringUtils.trimToEmpty(label);
    }

    /**
     * Resolved on each call rather than cached, so it follows whatever context the application
     * singleton holds at lookup time.
     */
    protected static ResourceMap getResourceMap() {
        return Application.getInstance().getContext().getResourceMap();
    }
}
