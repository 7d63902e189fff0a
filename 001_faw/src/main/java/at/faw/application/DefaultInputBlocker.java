/*
 * Blocks a task's user input by scope and later restores it. For ACTION and COMPONENT, block()
 * saves the target's enabled state and disables it, and unblock() puts that state back. For WINDOW
 * and APPLICATION, block() swaps busy glass panes into the covered windows, starts a one-shot
 * timer that opens a modal progress dialog, and listens to the task. That listener hides panes and
 * dialog while the task waits for input, and keeps the dialog's title, message and progress
 * current. unblock() only acts after block() has set blocked, and release() ends the blocking for
 * good.
 */
package at.faw.application;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Blocks input while a task runs, by scope:
 * <ul>
 * <li>ACTION: disables the target action;</li>
 * <li>COMPONENT: disables the target component;</li>
 * <li>WINDOW: a busy glass pane over the target's window, and after the blocking dialog delay a
 * modal dialog over it;</li>
 * <li>APPLICATION: the same over all windows of the application.</li>
 * </ul>
 * The dialog shows the task's title, message and progress, with a cancel button if the user can
 * cancel the task and an unblock button if the user can release the input. While the task asks
 * for input (property "input" true) the dialog and glass panes are taken away.
 * <p>
 * Texts come from the resource map of this class: "BlockingDialog.title",
 * "BlockingDialog.cancelButton.text", "BlockingDialog.unblockButton.text".
 */
public class DefaultInputBlocker extends Task.InputBlocker {

    /**
     * Milliseconds; a negative value is clamped to 0 when the timer is made, and it is read only
     * in block(), so a change after blocking does not affect the running timer.
     */
    private int blockingDialogDelay = 250;
    private boolean blocked;
    /**
     * Once true it is never reset here: input changes no longer reshow panes or dialog, and
     * showDialog returns at once.
     */
    private boolean released;
    private boolean waitingForInput;
    /**
     * Boxed enabled state of the action or component before blocking; it stays null when the
     * target has the wrong type, so unblock leaves such a target alone.
     */
    private Object actionOrComponentState;
    /**
     * Maps each covered container to its own glass pane, for restoring; a non-empty map means the
     * busy panes are in place.
     */
    private final Map<RootPaneContainer, Component> glassPanes = new LinkedHashMap<>();
    private Timer dialogTimer;
    private JDialog dialog;
    private JOptionPane optionPane;
    private JProgressBar progressBar;
    /**
     * Kept in a field so that unblock removes the very listener instance that block added.
     */
    private final PropertyChangeListener taskPCL = this::taskPropertyChanged;

    /**
     * @param task the task
     * @param scope the input to block
     * @param target the action (ACTION), component (COMPONENT) or a component of the window
     *            (WINDOW) to block
     */
    public DefaultInputBlocker(Task<?, ?> task, Task.BlockingScope scope, Object target) {
        super(task, scope, target);
    }

    /**
     * @param blockingDialogDelay milliseconds before the blocking dialog shows
     */
    public void setBlockingDialogDelay(int blockingDialogDelay) {
        this.blockingDialogDelay = blockingDialogDelay;
    }

    @Override
    protected void block() {
        // A second block call, or a task already done, does nothing; blocked then stays false, so
        // a later unblock is a no-op too.
        if (blocked || getTask().isDone()) {
            return;
        }
        blocked = true;
        Object target = getTarget();
        switch (getScope()) {
            case ACTION:
                if (target instanceof javax.swing.Action) {
                    javax.swing.Action action = (javax.swing.Action) target;
                    // Restoring the saved state means an action that was disabled before the task
                    // stays disabled after unblock.
                    actionOrComponentState = action.isEnabled();
                    action.setEnabled(false);
                }
                break;
            case COMPONENT:
                if (target instanceof Component) {
                    Component component = (Component) target;
                    actionOrComponentState = component.isEnabled();
                    component.setEnabled(false);
                }
                break;
            case WINDOW:
            case APPLICATION:
                // Headless there are no windows, so no listener, panes or timer are set up;
                // unblock then only runs release, which finds nothing to hide.
                if (!GraphicsEnvironment.isHeadless()) {
                    getTask().addPropertyChangeListener(taskPCL);
                    showGlassPanes();
                    // Swing timers fire on the event dispatch thread; with the default 250 ms, a
                    // task unblocked after 100 ms stops the timer in release and never shows a
                    // dialog.
                    dialogTimer = new Timer(Math.max(0, blockingDialogDelay), e -> showDialog());
                    dialogTimer.setRepeats(false);
                    dialogTimer.start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void unblock() {
        if (!blocked) {
            return;
        }
        blocked = false;
        Object target = getTarget();
        switch (getScope()) {
            case ACTION:
                if (target instanceof javax.swing.Action && actionOrComponentState != null) {
                    ((javax.swing.Action) target).setEnabled((Boolean) actionOrComponentState);
                }
                break;
            case COMPONENT:
                if (target instanceof Component && actionOrComponentState != null) {
                    ((Component) target).setEnabled((Boolean) actionOrComponentState);
                }
                break;
            case WINDOW:
            case APPLICATION:
                // The listener goes first; released also keeps any event already queued from
                // reshowing the panes.
                getTask().removePropertyChangeListener(taskPCL);
                release();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the glass panes and the dialog away, for good.
     */
    private void release() {
        // Set before anything is hidden, so a showDialog still queued by invokeLater returns
        // without opening a dialog.
        released = true;
        // Stopping the timer prevents a late dialog; if the dialog is open, hideDialog closes it,
        // which also returns the modal setVisible call in showDialog.
        if (dialogTimer != null) {
            dialogTimer.stop();
        }
        hideDialog();
        hideGlassPanes();
    }

    private void taskPropertyChanged(PropertyChangeEvent event) {
        String propertyName = event.getPropertyName();
        if ("input".equals(propertyName)) {
            // A null or non-Boolean new value counts as false, that is, not waiting.
            waitingForInput = Boolean.TRUE.equals(event.getNewValue());
            if (released) {
                return;
            }
            if (waitingForInput) {
                hideDialog();
                hideGlassPanes();
            } else {
                showGlassPanes();
                // A stopped timer means its delay has passed, so the dialog was due and is
                // reopened; invokeLater keeps the blocking modal call out of this listener, and a
                // timer still running will open it by itself.
                if (dialogTimer != null && !dialogTimer.isRunning()) {
                    SwingUtilities.invokeLater(this::showDialog);
                }
            }
        } else if (optionPane != null && ("message".equals(propertyName) || "title".equals(propertyName))) {
            // Rebuilds the message array around the same progress bar, so the shown progress is
            // kept.
            optionPane.setMessage(new Object[] {getMessageText(), progressBar});
            dialog.setTitle(getTitleText());
        } else if (progressBar != null && "progress".equals(propertyName)) {
            progressBar.setIndeterminate(false);
            // The first progress event ends the indeterminate mode; the new value is expected to
            // be an Integer.
            progressBar.setValue((Integer) event.getNewValue());
        }
    }

    private List<RootPaneContainer> getRootPaneContainers() {
        List<RootPaneContainer> containers = new ArrayList<>();
        // Only the target's window is covered, either the target itself or its ancestor window; a
        // target that is not a component gives an empty list, so no panes and an ownerless dialog.
        if (getScope() == Task.BlockingScope.WINDOW) {
            Object target = getTarget();
            if (target instanceof Component) {
                Window window = target instanceof Window ? (Window) target : SwingUtilities.getWindowAncestor((Component) target);
                if (window instanceof RootPaneContainer) {
                    containers.add((RootPaneContainer) window);
                }
            }
        } else {
            // Every showing root pane window except the blocking dialog, which must stay usable.
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof RootPaneContainer && window != dialog) {
                    containers.add((RootPaneContainer) window);
                }
            }
        }
        return containers;
    }

    private void showGlassPanes() {
        // Without this guard a second call would record the busy pane as the window's original and
        // lose the real one.
        if (!glassPanes.isEmpty()) {
            return;
        }
        for (RootPaneContainer container : getRootPaneContainers()) {
            glassPanes.put(container, container.getGlassPane());
            JPanel busyPane = new JPanel();
            busyPane.setOpaque(false);
            busyPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // A mouse listener makes the pane take the mouse events from the components below.
            busyPane.addMouseListener(new MouseAdapter() {
            });
            container.setGlassPane(busyPane);
            busyPane.setVisible(true);
        }
    }

    private void hideGlassPanes() {
        for (Map.Entry<RootPaneContainer, Component> entry : glassPanes.entrySet()) {
            // Hides the busy pane before the original glass pane is put back.
            entry.getKey().getGlassPane().setVisible(false);
            entry.getKey().setGlassPane(entry.getValue());
        }
        glassPanes.clear();
    }

    private String getTitleText() {
        String title = getTask().getTitle();
        // A blank task title falls back to the resource text.
        return StringUtils.isNotBlank(title) ? title : getResourceMap().getString("BlockingDialog.title");
    }

    private String getMessageText() {
        String message = getTask().getMessage();
        // A blank message falls back to the task's description, and a null description to an empty
        // string.
        return StringUtils.isNotBlank(message) ? message : StringUtils.defaultString(getTask().getDescription());
    }

    private ResourceMap getResourceMap() {
        return getTask().getApplication().getContext().getResourceMap(DefaultInputBlocker.class);
    }

    private String getText(String key, String defaultKey) {
        String text = getResourceMap().getString(key);
        // A missing resource text falls back to the look and feel's standard button text.
        return text != null ? text : UIManager.getString(defaultKey);
    }

    /**
     * Shows the modal blocking dialog; returns when the dialog is closed.
     */
    private void showDialog() {
        // The dialog opens only while blocking is still in force, not released, not waiting for
        // input, the task not done and no dialog already visible.
        if (!blocked || released || waitingForInput || getTask().isDone() || (dialog != null && dialog.isVisible())) {
            return;
        }
        List<RootPaneContainer> containers = getRootPaneContainers();
        // The first container owns the dialog; with APPLICATION scope that is the first showing
        // window in the order of Window.getWindows.
        Window owner = containers.isEmpty() ? null : (Window) containers.get(0);
        progressBar = new JProgressBar(0, 100);
        // A progress of 0 shows an indeterminate bar until the first progress event arrives.
        progressBar.setIndeterminate(getTask().getProgress() == 0);
        progressBar.setValue(getTask().getProgress());
        List<Object> options = new ArrayList<>();
        if (getTask().getUserCanCancel()) {
            JButton cancelButton = new JButton(getText("BlockingDialog.cancelButton.text", "OptionPane.cancelButtonText"));
            cancelButton.addActionListener(e -> getTask().cancel(true));
            options.add(cancelButton);
        }
        if (getTask().getUserCanUnblock()) {
            JButton unblockButton = new JButton(getText("BlockingDialog.unblockButton.text", "OptionPane.okButtonText"));
            unblockButton.addActionListener(e -> release());
            options.add(unblockButton);
        }
        optionPane = new JOptionPane(new Object[] {getMessageText(), progressBar}, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options.toArray(), null);
        if (options.isEmpty()) {
            optionPane.setOptions(new Object[0]);
        }
        dialog = optionPane.createDialog(owner, getTitleText());
        // DOCUMENT_MODAL blocks only the owner's window hierarchy; APPLICATION_MODAL blocks every
        // window of the application.
        dialog.setModalityType(getScope() == Task.BlockingScope.WINDOW ? Dialog.ModalityType.DOCUMENT_MODAL
                : Dialog.ModalityType.APPLICATION_MODAL);
        // The window's close button does nothing, so the dialog ends only through release, unblock
        // or an input wait.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setLocationRelativeTo(owner);
        // For a modal dialog this call returns only when the dialog is hidden, while events go on
        // being dispatched meanwhile.
        dialog.setVisible(true);
    }

    private void hideDialog() {
        if (dialog != null) {
            // Clearing the fields stops property events from updating a closed dialog and makes
            // showDialog build a fresh one.
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            optionPane = null;
            progressBar = null;
        }
    }
}
