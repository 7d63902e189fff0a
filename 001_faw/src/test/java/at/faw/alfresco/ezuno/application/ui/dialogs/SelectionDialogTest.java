/*
 * Drives AbstractSelectionDialog through Picker, a small subclass that fills the source list
 * directly instead of searching. In single-selection mode, select must be disabled while two
 * entries are selected and enabled for one, and finishing must return just that entry.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.GenericApplication;
import at.faw.application.Application;

import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

class SelectionDialogTest {

    @Test
    void singleSelectionPickerTakesOneOfSeveralSelectedPeopleAtMost() {
        // The client's application gives the dialog its actions and texts.
        Application.getInstance(GenericApplication.class);
        // as the inbox page's delegate and impersonate pickers are set up
        Picker picker = new Picker();
        picker.setMultiSelectionEnabled(false);
        picker.offer(List.of("alice", "bob", "carol"));

        picker.sources().setSelectedIndices(new int[] {0, 1});
        assertFalse(picker.isSelectEnabled(), "two people selected in a single-selection picker");

        picker.sources().setSelectedIndex(1);
        assertTrue(picker.isSelectEnabled());
        // A null event is enough to trigger select here.
        picker.select(null);
        assertEquals(List.of("bob"), picker.chosen());
    }

    /**
     * Opens up the dialog's protected members so the test can fill, select and finish without
     * showing a window.
     */
    private static class Picker extends AbstractSelectionDialog<String> {

        @Override
        protected List<String> loadSourceElements(String searchText) {
            return List.of();
        }

        void offer(List<String> names) {
            // createContent runs first so that the source list exists when setSource fills it.
            createContent();
            setSource(names);
        }

        JList<String> sources() {
            return getSourceList();
        }

        List<String> chosen() {
            // onFinish returns a result whose value is the list of chosen entries.
            return onFinish().getValue();
        }
    }
}
