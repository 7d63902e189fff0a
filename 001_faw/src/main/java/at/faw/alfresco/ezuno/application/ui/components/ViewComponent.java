/*
 * Defines a view that both receives internal events and acts as an event source, and exposes its
 * Swing control, whether that control exists yet, and the window hosting it.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.InternalEventListener;
import at.faw.alfresco.ezuno.application.ui.window.Window;

import java.awt.Component;

public interface ViewComponent extends InternalEventListener, EventSource
{
	public static final String PROP_VIEW = "view";
	
	public Component getControl();
	
	public boolean isControlCreated();
	
	public Window getWindow();
}
