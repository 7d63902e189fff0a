package at.faw.alfresco.ezuno.application.ui.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import at.faw.alfresco.ezuno.application.ui.form.ValueFormFieldModel;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;

import org.junit.jupiter.api.Test;

class StringPropertyBindingTest {

    @Test
    void valueSetFromCodeReachesTheModelWhenTheFocusMovesOn() {
        FormField formField = new FormField("cmis:name");
        formField.setUpdatable(true);
        ValueFormFieldModel model = new ValueFormFieldModel(formField,
                new PropertyType("cmis:name", PropertyValueType.STRING), "scan-0001.png");
        PropertyBinding<?> binding = new PropertyBindingFactory().createBinding(model, null, model.getPropertyType());
        binding.getControl();

        // as the inbox detail page does with a barcode read from the viewer
        binding.setControlValue("ORDER-2026-0815");
        Component editor = binding.getFocusableControl();
        for (FocusListener listener : editor.getFocusListeners()) {
            listener.focusLost(new FocusEvent(editor, FocusEvent.FOCUS_LOST));
        }

        assertEquals("ORDER-2026-0815", model.getPropertyValue());
        assertTrue(model.isDirty());
    }
}
