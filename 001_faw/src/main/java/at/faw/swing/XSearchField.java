package at.faw.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.search.RecentSearches;

/**
 * Search field that, in regular search mode, can also search while the user types. With instant
 * search enabled, a pause in typing of the instant search delay fires the action listeners with a
 * TriggerEvent; Enter still fires a plain ActionEvent and stops a pending trigger. Recent searches
 * record only the plain actions, not the triggers.
 */
public class XSearchField extends JXSearchField {
	private static final long serialVersionUID = 1L;

	/**
	 * Action event fired by a pause in typing rather than by an explicit search. The action
	 * command is the field's text.
	 */
	public static class TriggerEvent extends ActionEvent {
		private static final long serialVersionUID = 1L;

		public TriggerEvent(Object source, String command) {
			super(source, ACTION_PERFORMED, command);
		}
	}

	private boolean instantSearchEnabled;

	private final Timer triggerTimer;

	public XSearchField() {
		triggerTimer = new Timer(getInstantSearchDelay(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireTrigger();
			}
		});
		triggerTimer.setRepeats(false);
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				restartTrigger();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				restartTrigger();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	public void setInstantSearchEnabled(boolean instantSearchEnabled) {
		this.instantSearchEnabled = instantSearchEnabled;
		if (!instantSearchEnabled) {
			triggerTimer.stop();
		}
	}

	@Override
	public void setInstantSearchDelay(int delay) {
		super.setInstantSearchDelay(delay);
		// The super constructor sets the delay before the timer exists.
		if (triggerTimer != null) {
			triggerTimer.setInitialDelay(delay);
		}
	}

	/**
	 * Stops a pending search of either kind, so text set or typed so far fires nothing.
	 */
	public void stopInstantSearchTimer() {
		triggerTimer.stop();
		getInstantSearchTimer().stop();
	}

	@Override
	public void postActionEvent() {
		triggerTimer.stop();
		super.postActionEvent();
	}

	protected void restartTrigger() {
		// Instant search mode fires by itself through the super class.
		if (instantSearchEnabled && isRegularSearchMode() && isEditable() && isEnabled()) {
			triggerTimer.restart();
		}
	}

	protected void fireTrigger() {
		TriggerEvent event = new TriggerEvent(this, getText());
		for (ActionListener listener : getActionListeners()) {
			if (!(listener instanceof RecentSearches)) {
				listener.actionPerformed(event);
			}
		}
	}
}
