/*
 * Builds a group holding one field and checks that visiting the group hands the group's name, then
 * the field's name, then the field's description to accept(Label), in that order.
 */
package at.faw.alfresco.ezuno.model.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FormVisitTest {

    @Test
    void aVisitorSeesTheLabelsOfGroupsAndFields() {
        FormField field = new FormField("cmis:name");
        field.setName("Name");
        field.setDescription(new Label("The document's name"));
        FormElementGroup group = new FormElementGroup();
        group.setName("General");
        group.addElement(field);
        List<String> texts = new ArrayList<>();

        group.visit(new FormElementVisitorAdapter() {
            @Override
            public boolean accept(Label label) {
                // Only the label overload is overridden, so the list collects label texts alone.
                texts.add(label.getText());
                return true;
            }
        });

        assertEquals(List.of("General", "Name", "The document's name"), texts);
    }
}
