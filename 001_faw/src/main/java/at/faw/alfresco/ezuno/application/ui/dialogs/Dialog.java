/*
 * Dialogs shown over a parent component that return a Result of type R; the string constants are
 * option identifiers that dialogs register as buttons.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.events.EventSource;

import java.awt.Component;

public interface Dialog<R> extends EventSource
{
	public static final String OK_OPTION = "ok";
	public static final String YES_OPTION = "yes";
	public static final String NO_OPTION = "no";
	public static final String CANCEL_OPTION = "cancel";
	public static final String SHUTDOWN_OPTION = "shutdown";
	public static final String RESTART_OPTION = "restart";
	
	Result<R> show(Component parentComponent);
}
