package at.faw.alfresco.ezuno.application.support;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;

import org.springframework.context.ApplicationListener;

/**
 * A generic listener notifying the desktop application.
 *
 *
 */
public class ApplicationEventDelegator
	implements ApplicationListener<ActionApplicationEvent>
{
	/**
	 * Delegates this event to the application.
	 */
	@Override
	public void onApplicationEvent(final ActionApplicationEvent event) {
		// The instance is looked up on every event rather than held, so each event goes to
		// whatever getInstance returns at that moment.
		BaseApplication application = BaseApplication.getInstance();
		application.onApplicationEvent(event);
	}
}
