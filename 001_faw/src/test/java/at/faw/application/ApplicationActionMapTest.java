/*
 * Checks how ApplicationContext builds Swing ActionMaps from @Action methods. The application's
 * own map is read for GenericApplication, whose bundle supplies the name, mnemonic and tooltip. A
 * map built for another object, here Actions, takes each action's enabled state from a property of
 * that object, refreshed through PropertyChangeSupport events. That map reaches the application's
 * keys through its parent. Each test gets the shared context through Application.getInstance.
 */
package at.faw.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.GenericApplication;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ApplicationActionMapTest {

    @Test
    void actionMethodOfTheApplicationBecomesAnActionWithTheTextOfItsBundle() {
        ActionMap actionMap = Application.getInstance(GenericApplication.class).getContext().getActionMap();
        // BaseApplication.quit(), text "&Quit" from i18n/GenericApplication.properties.
        javax.swing.Action quit = actionMap.get("quit");
        // The & marks the mnemonic: it is removed from the name, and the letter after it, Q,
        // becomes MNEMONIC_KEY.
        assertEquals("Quit", quit.getValue(javax.swing.Action.NAME));
        assertEquals(KeyEvent.VK_Q, quit.getValue(javax.swing.Action.MNEMONIC_KEY));
        assertEquals("Quits the application", quit.getValue(javax.swing.Action.SHORT_DESCRIPTION));
    }

    @Test
    void enabledPropertyFollowsThePropertyChangesOfTheActionsObject() {
        Actions actions = new Actions();
        ActionMap actionMap = Application.getInstance(GenericApplication.class).getContext().getActionMap(actions);
        javax.swing.Action save = actionMap.get("save");
        List<Object> enabledEvents = new ArrayList<>();
        save.addPropertyChangeListener(e -> enabledEvents.add(e.getNewValue()));
        // saveEnabled starts false, so the action starts disabled.
        assertFalse(save.isEnabled());
        actions.saveEnabled = true;
        // Firing with null old and new values still makes the action read isSaveEnabled again. The
        // action then fires its own enabled change with the new value true, the only value
        // collected.
        actions.changeSupport.firePropertyChange("saveEnabled", null, null);
        assertTrue(save.isEnabled());
        assertEquals(List.of(true), enabledEvents);
        // Disabled by the action itself (an input blocker), it stays disabled.
        save.setEnabled(false);
        assertFalse(save.isEnabled());
        // The application's actions are reached through the parent chain.
        assertEquals("Quit", actionMap.get("quit").getValue(javax.swing.Action.NAME));
        // A check that takes the action is handed the action (the explorer's workflow actions).
        assertTrue(actionMap.get("accept").isEnabled());
    }

    @Test
    void textFieldOfAnActionSendsItsTextAsTheActionCommand() {
        Actions actions = new Actions();
        // The search field of AbstractSelectionDialog: its action searches the action command.
        JTextField field = new JTextField("a");
        field.setAction(Application.getInstance(GenericApplication.class).getContext().getActionMap(actions).get("search"));
        // postActionEvent fires the field's action with the field text "a" as its action command.
        field.postActionEvent();
        assertEquals("a", actions.searchText);
    }

    public static class Actions {
        final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
        boolean saveEnabled;
        String searchText;

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            changeSupport.addPropertyChangeListener(listener);
        }

        public boolean isSaveEnabled() {
            return saveEnabled;
        }

        @Action(enabledProperty = "saveEnabled")
        public void save() {
        }

        public boolean isAcceptEnabled(javax.swing.Action action) {
            // True whenever an action is passed in, so accept reports itself enabled.
            return action != null;
        }

        @Action(enabledProperty = "acceptEnabled")
        public void accept() {
        }

        @Action
        public void search(ActionEvent event) {
            // For a text field, the action command is the field's text.
            searchText = event.getActionCommand();
        }
    }
}
