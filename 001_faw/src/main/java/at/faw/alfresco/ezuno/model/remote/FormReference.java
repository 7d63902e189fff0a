/*
 * Pairs a Forms object with one or more element references and keeps its own copy of the list, so
 * later changes to the caller's list don't reach it. Holding more than one reference marks a
 * batch.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.model.forms.Forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormReference {
    
    private List<ElementReference> references;
    private Forms forms;
    
    public FormReference(Forms forms, ElementReference ...references) {
        this(forms, Arrays.asList(references));
    }
    
    public FormReference(Forms forms, List<ElementReference> references) {
        // Null and empty lists are rejected, so after construction getReference has a first entry
        // to return.
        if (references == null || references.isEmpty()) throw new IllegalArgumentException("Reference must not be null");
        this.forms = forms;
        this.references = new ArrayList<>(references);
    }

    public ElementReference getReference() {
        return references.get(0);
    }
    
    public List<ElementReference> getReferences() {
        return references;
    }
    
    public Forms getForms() {
        return forms;
    }
    
    public boolean isBatch() {
        return references.size()>1;
    }

}
