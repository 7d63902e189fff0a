/*
 * Covers two list helpers. Clearing an IdentifiableListModel must tell the JList showing it, so
 * that its size and selection reset. PersonLabelProvider must build an HTML label in which an
 * ampersand and a status typed with angle brackets come out as typed. The second test renders the
 * label with Swing's BasicHTML and compares the plain text of the resulting document.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.GenericApplication;
import at.faw.alfresco.ezuno.application.ui.dialogs.PersonSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.application.Application;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class ListModelTest {

    /**
     * Minimal Identifiable whose id is the given string.
     */
    static class Entry implements Identifiable<String> {
        private final String id;

        Entry(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    @Test
    void clearingAnIdentifiableModelEmptiesTheListShowingIt() {
        IdentifiableListModel<Entry> model = new IdentifiableListModel<>();
        model.addAll(new Entry("a"), new Entry("b"), new Entry("c"));
        JList<Entry> list = new JList<>(model);
        // The last entry is selected, so clearing must also drop a selection beyond the new end of
        // the list.
        list.setSelectedIndex(2);

        // as the plugins page does before it lists the plugins again
        model.clear();

        assertEquals(0, list.getModel().getSize());
        assertTrue(list.isSelectionEmpty());
        // JList reports -1 when nothing is selected.
        assertEquals(-1, list.getMaxSelectionIndex());
    }

    @Test
    void personLabelShowsAStatusWithAngleBracketsAsTyped() throws Exception {
        // Label texts come from PersonSelectionDialog's resource map, which is reached through the
        // application instance.
        PersonLabelProvider provider = new PersonLabelProvider(Application.getInstance(GenericApplication.class)
                .getContext().getResourceMap(PersonSelectionDialog.class), false);
        Person person = new Person();
        person.setUserName("jdoe");
        person.setFirstName("Jane");
        person.setLastName("Doe");
        person.setOrganization("Smith & Sons");
        person.setUserStatus("Away <until Monday>");

        String label = provider.getLabel(person, ConfigurableLabelProvider.LabelType.LABEL);
        // The label is parsed the way Swing does for a JLabel. Had the brackets been left
        // unescaped, <until Monday> would be read as a tag and vanish from the text.
        Document shown = BasicHTML.createHTMLView(new JLabel(), label).getDocument();

        // Whitespace around line breaks is collapsed and trailing blanks dropped, so only the
        // name, organisation and status lines are compared.
        assertEquals("\nJane Doe (jdoe)\nOrganisation: Smith & Sons\nAway <until Monday>",
                shown.getText(0, shown.getLength()).replaceAll("\\s*\n\\s*", "\n").stripTrailing());
    }
}
