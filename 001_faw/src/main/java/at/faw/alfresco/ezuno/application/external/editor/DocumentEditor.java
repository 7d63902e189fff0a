/*
 * Contract for editors that report whether they handle a document, then edit or view it.
 */
package at.faw.alfresco.ezuno.application.external.editor;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;

public interface DocumentEditor
{
    boolean isAvailable(DocumentReference aDocument);
    void edit(DocumentReference aDocument);
    void view(DocumentReference aDocument);
}
