/*
 * Asks for navigation to an element reference, raised by a view component. The reference is
 * transient, so it is dropped if the event is serialized.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

public class NavigateEvent extends ViewComponentEvent {
    private static final long serialVersionUID = 1L;

    private transient ElementReference reference;

    public NavigateEvent(ViewComponent source, ElementReference reference) {
        super(source);
        this.reference = reference;
    }

    public ElementReference getReference() {
        return reference;
    }
}
