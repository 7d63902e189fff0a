package at.faw.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Watches the permanent focus owner and reports when the focus enters or leaves the tracked
 * component or any component inside it. Moves of the focus within the component report nothing.
 */
public abstract class FocusTracker {

	private final JComponent component;

	private boolean focused;

	private final PropertyChangeListener listener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			update((Component) evt.getNewValue());
		}
	};

	public FocusTracker(JComponent component) {
		this.component = component;
	}

	/**
	 * Starts tracking. The current focus owner sets the initial state without a notification.
	 */
	public void start() {
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focused = contains(manager.getPermanentFocusOwner());
		manager.addPropertyChangeListener("permanentFocusOwner", listener);
	}

	public void stop() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner",
				listener);
	}

	protected void update(Component owner) {
		// The focus owner is null while the focus is in another window or between two owners;
		// that is no change, so a round trip through another window reports nothing.
		if (owner == null) {
			return;
		}
		boolean inside = contains(owner);
		if (inside != focused) {
			focused = inside;
			if (inside) {
				focusGained();
			} else {
				focusLost();
			}
		}
	}

	private boolean contains(Component owner) {
		return owner != null && (owner == component || SwingUtilities.isDescendingFrom(owner, component));
	}

	public abstract void focusGained();

	public abstract void focusLost();
}
