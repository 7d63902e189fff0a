package at.faw.alfresco.ezuno.application.exceptions.handler;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles an exception that reached the application (a failed task, a failing event listener or an
 * uncaught exception of a thread): the exception is logged and, with a display, reported to the
 * user in an error dialog over the active window.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

	private String title = "Error";

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		logger.error("Exception in thread \"" + (thread == null ? null : thread.getName()) + "\"", e);
		if (!GraphicsEnvironment.isHeadless()) {
			showError(e);
		}
	}

	/**
	 * The dialog shows the message of the root cause; without one, the name of its type. It is
	 * always opened on the event dispatch thread.
	 */
	protected void showError(Throwable e) {
		final String message = getMessage(e);
		Runnable runnable = () -> {
			Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			JOptionPane.showMessageDialog(window, message, title, JOptionPane.ERROR_MESSAGE);
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	protected String getMessage(Throwable e) {
		Throwable root = ExceptionUtils.getRootCause(e);
		root = root == null ? e : root;
		String message = StringUtils.trimToNull(root.getMessage());
		return message != null ? message : root.getClass().getSimpleName();
	}
}
