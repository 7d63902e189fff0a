package at.faw.swing;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor over the window of a component while a job runs on the calling thread.
 */
public final class XBusyIndicator {

	private XBusyIndicator() {
	}

	/**
	 * Runs the runnable and returns when it has finished; the cursor is restored even if it
	 * throws. Without a component the runnable just runs.
	 */
	public static void showWhile(Component component, Runnable runnable) {
		Component root = (component == null) ? null : SwingUtilities.getRoot(component);
		if (root == null) {
			root = component;
		}
		if (root == null) {
			runnable.run();
			return;
		}
		// Only a cursor set on the root itself is restored; an inherited one stays inherited.
		Cursor cursor = root.isCursorSet() ? root.getCursor() : null;
		root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			runnable.run();
		} finally {
			root.setCursor(cursor);
		}
	}
}
