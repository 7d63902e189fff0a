/*
 * Marks application lifecycle stages. Unlike the action events, it accepts any object as source
 * and has no consumed flag.
 */
package at.faw.alfresco.ezuno.application.events;

import org.springframework.context.ApplicationEvent;

public class LifecycleEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public enum Lifecycle {
        STARTUP, READY, SHUTDOWN
    }

    private Lifecycle lifecycle;

    public LifecycleEvent(Object source, Lifecycle lifecycle) {
        super(source);
        this.lifecycle = lifecycle;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
