/*
 * Declares a view component that shows notifications, given as severity and message or
 * ready-built, and clears them.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.common.support.LogLevel;

public interface NotificationComponent extends ViewComponent {

	public void notify(LogLevel severity, String message);

	public void notify(Notification notification);

	public void clear();
}
