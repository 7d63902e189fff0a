package at.faw.swing;

import javax.swing.SwingUtilities;

public final class SwingSupport {

	private SwingSupport() {
	}

	/**
	 * Runs the runnable at once when called on the event dispatch thread; from any other thread
	 * it is queued there and this call returns without waiting.
	 */
	public static void executeInEventDispatchThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
