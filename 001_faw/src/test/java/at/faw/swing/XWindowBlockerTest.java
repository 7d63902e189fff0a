/*
 * Checks on a real display that blocking a text field's window moves the keyboard focus to the
 * frame's glass pane, and that two Tab presses from a Robot never move it back to the field. The
 * frame and the blocker are set up on the event dispatch thread through invokeAndWait, while the
 * test thread polls with waitFor; if the field never gets focus, the test is skipped rather than
 * failed.
 */
package at.faw.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class XWindowBlockerTest {

    @Test
    void blockingTakesAndKeepsTheKeyboardFocusFromTheFieldBeneath() throws Exception {
        JFrame frame = new JFrame();
        JTextField field = new JTextField(20);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // not blocked by a modal dialog that another test's client leaves open
                frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                frame.add(field);
                frame.pack();
                frame.setVisible(true);
                field.requestFocusInWindow();
            });
            // Skipped rather than failed, because without focus on the field there is nothing for
            // the blocker to take away.
            assumeTrue(waitFor(field::isFocusOwner), "the display gives no keyboard focus");

            // a message with its own button, as the inbox's feature blocker
            SwingUtilities.invokeAndWait(() -> XWindowBlocker.block(field, new JButton("Close")));

            assertTrue(waitFor(() -> frame.getRootPane().getGlassPane().isFocusOwner()));
            Robot robot = new Robot();
            for (int i = 0; i < 2; i++) {
                robot.keyPress(KeyEvent.VK_TAB);
                robot.keyRelease(KeyEvent.VK_TAB);
                robot.waitForIdle();
                // waitForIdle only drains the event queue, and focus changes can finish later, so
                // the extra 200 ms gives the transfer time to settle before the owner is read.
                Thread.sleep(200);
                Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                // isDescendingFrom also accepts the glass pane itself, so focus may move between
                // the glass pane and its button but must not reach the field.
                assertTrue(SwingUtilities.isDescendingFrom(owner, frame.getRootPane().getGlassPane()), "Tab moved the focus beneath");
            }
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws Exception {
        // Polls at most 50 times, 100 ms apart, which is about five seconds, then checks once more
        // so that a condition met during the last sleep still counts.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
