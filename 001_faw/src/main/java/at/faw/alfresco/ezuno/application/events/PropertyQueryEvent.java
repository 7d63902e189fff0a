/*
 * Carries a property query from the view component that raised it to event listeners.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;

public class PropertyQueryEvent extends ViewComponentEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; the constructor does not check it for null.
     */
    private PropertyQuery query;

    public PropertyQueryEvent(ViewComponent source, PropertyQuery query) {
        super(source);
        this.query = query;
    }

    public PropertyQuery getQuery() {
        return query;
    }
}
