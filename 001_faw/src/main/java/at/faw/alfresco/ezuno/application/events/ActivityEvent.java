/*
 * Event describing an activity of a given type, optionally tied to an element reference, the path
 * leading to it and a count of affected elements. Only the type is fixed at construction; the
 * others are filled in afterwards through setters.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.ActivityTypes;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

public class ActivityEvent extends ActionApplicationEvent {

    private static final long serialVersionUID = 1L;

    private ActivityTypes.ActivityType type;
    private ElementReference reference;
    private ObjectPath       pathToReference;
    /**
     * Defaults to one, so an event about a single element needs no setElements call.
     */
    private int               elements         = 1;

    public ActivityEvent(EventSource source, ActivityTypes.ActivityType type) {
        super(source);
        this.type = type;
    }

    public ActivityTypes.ActivityType getType() {
        return type;
    }

    public void setReference(ElementReference reference) {
        this.reference = reference;
    }

    public ElementReference getReference() {
        return reference;
    }

    public void setPathToReference(ObjectPath pathToReference) {
        this.pathToReference = pathToReference;
    }

    public ObjectPath getPathToReference() {
        return pathToReference;
    }

    public void setElements(int elements) {
        this.elements = elements;
    }

    public int getElements() {
        return elements;
    }
}
