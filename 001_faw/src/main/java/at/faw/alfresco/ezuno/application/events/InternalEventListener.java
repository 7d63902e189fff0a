/*
 * Callback contract that receives any Spring application event through onEvent.
 */
package at.faw.alfresco.ezuno.application.events;

import org.springframework.context.ApplicationEvent;

public interface InternalEventListener {

    public void onEvent(ApplicationEvent event);
}
