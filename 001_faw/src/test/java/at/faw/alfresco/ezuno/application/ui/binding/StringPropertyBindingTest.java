/*
 * Drives the bindings that PropertyBindingFactory creates for string properties through three
 * cases. A text field's value set from code reaches the ValueFormFieldModel only on focus loss. A
 * multi-row list of choices writes its selection at once, and reset restores the stored values. An
 * editable field with choices shows the label of the stored code. Each binding's control is built
 * with getControl before it is used.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;

import at.faw.alfresco.ezuno.application.ui.choice.ChoiceProvider;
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
        // Here the property type is passed last and no choice provider is given, unlike the two
        // tests below, so the field gets no list of choices.
        PropertyBinding<?> binding = new PropertyBindingFactory().createBinding(model, null, model.getPropertyType());
        // The control must exist before a value is set into it or its focusable part is fetched.
        binding.getControl();

        // as the inbox detail page does with a barcode read from the viewer
        binding.setControlValue("ORDER-2026-0815");
        Component editor = binding.getFocusableControl();
        // Calling focusLost on each registered listener acts as the user leaving the field; it is
        // this event that writes the text into the model.
        for (FocusListener listener : editor.getFocusListeners()) {
            listener.focusLost(new FocusEvent(editor, FocusEvent.FOCUS_LOST));
        }

        assertEquals("ORDER-2026-0815", model.getPropertyValue());
        // The model counts as changed because the committed value differs from scan-0001.png, the
        // value it was built with.
        assertTrue(model.isDirty());
    }

    @Test
    void listFieldShowsAndRestoresTheStoredValues() {
        FormField formField = new FormField("my:colours");
        formField.setUpdatable(true);
        // Three rows turn the control into a list rather than a combo box, which the cast below
        // depends on.
        formField.setRows(3);
        ValueFormFieldModel model = new ValueFormFieldModel(formField,
                new PropertyType("my:colours", PropertyValueType.STRING), Arrays.asList("r", "b"));
        PropertyBinding<?> binding = new PropertyBindingFactory().createBinding(model, model.getPropertyType(), colours());
        binding.getControl();
        JList<?> list = (JList<?>) binding.getFocusableControl();

        // The stored codes r and b are shown as their labels Red and Blue, in the provider's
        // order.
        assertEquals("[Red, Blue]", list.getSelectedValuesList().toString());

        // the user picks green instead, then presses F9 to restore the stored values
        list.setSelectedIndex(1);
        // Selecting index 1 (Green) replaces the whole selection, and the model holds its code g
        // at once, with no focus change needed.
        assertEquals(Arrays.asList("g"), model.getPropertyValue());
        // reset puts back the value the model was built with, both in the list and in the model.
        binding.reset();

        assertEquals("[Red, Blue]", list.getSelectedValuesList().toString());
        assertEquals(Arrays.asList("r", "b"), model.getPropertyValue());
    }

    @Test
    void editableChoiceFieldShowsTheLabelOfTheChoice() {
        FormField formField = new FormField("my:colour");
        formField.setUpdatable(true);
        // An editable field with choices is shown as a combo box, as the cast below depends on.
        formField.setEditable(true);
        ValueFormFieldModel model = new ValueFormFieldModel(formField,
                new PropertyType("my:colour", PropertyValueType.STRING), "g");
        PropertyBinding<?> binding = new PropertyBindingFactory().createBinding(model, model.getPropertyType(), colours());
        JComboBox<?> comboBox = (JComboBox<?>) binding.getControl();

        // The model holds the code g, yet the selected item prints as its label.
        assertEquals("Green", comboBox.getSelectedItem().toString());
    }

    /**
     * Choices in the order red, green, blue, each a code with its label. The list index used above
     * depends on this order.
     */
    private static ChoiceProvider<Value> colours() {
        return new ChoiceProvider<Value>() {
            @Override
            public boolean hasChoices() {
                return true;
            }

            @Override
            public List<Value> getChoices() {
                return Arrays.asList(new Value("r", "Red"), new Value("g", "Green"), new Value("b", "Blue"));
            }
        };
    }
}
