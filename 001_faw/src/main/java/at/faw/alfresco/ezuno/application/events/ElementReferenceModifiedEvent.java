/*
 * Modify-type element event that also says what kind of change happened, such as tagging,
 * favouriting or a content change. Its event type is always MODIFY.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

public class ElementReferenceModifiedEvent extends ElementReferenceEvent {
    private static final long serialVersionUID = 1L;

    private Modification      modification;

    /**
     * Use when the kind of change is unknown; modification then stays UNDEFINED until
     * setModification is called.
     */
    public ElementReferenceModifiedEvent(EventSource source, ElementReference reference) {
        this(source, Modification.UNDEFINED, reference);
    }

    public ElementReferenceModifiedEvent(EventSource source, Modification modification, ElementReference reference) {
        super(source, ElementReferenceEvent.ElementReferenceEventType.MODIFY, reference);
        this.modification = modification;
    }

    public void setModification(Modification modification) {
        this.modification = modification;
    }

    public Modification getModification() {
        return modification;
    }

    public enum Modification {
        UNDEFINED, FAVORITE, UNFAVORITE, TAG, UNTAG, CATEGORIZE, UNCATEGORIZE, CHILDREN, CONTENT
    }
}
