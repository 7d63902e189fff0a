/*
 * Base for application events that carry an EventSource and a mutable consumed flag, which
 * handlers can set and read back on the shared event object.
 */
package at.faw.alfresco.ezuno.application.events;

import org.springframework.context.ApplicationEvent;

public abstract class ActionApplicationEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private boolean           consumed;

    protected ActionApplicationEvent(EventSource source) {
        super(source);
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isConsumed() {
        return consumed;
    }

}
