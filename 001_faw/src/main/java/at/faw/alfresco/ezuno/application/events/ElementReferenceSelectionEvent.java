/*
 * Reports the selected elements, kept in the order given to the varargs constructor.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

public class ElementReferenceSelectionEvent extends ActionApplicationEvent {
    private static final long     serialVersionUID = 1L;

    private ElementReference[] references;

    public ElementReferenceSelectionEvent(EventSource source, ElementReference... references) {
        super(source);
        this.references = references;
    }

    public ElementReference getReference() {
        // A null or empty selection yields null instead of an index error; otherwise the first
        // reference is returned.
        if(references == null || references.length == 0) {
            return null;
        }
        return references[0];
    }

    public ElementReference[] getReferences() {
        return references;
    }
}
