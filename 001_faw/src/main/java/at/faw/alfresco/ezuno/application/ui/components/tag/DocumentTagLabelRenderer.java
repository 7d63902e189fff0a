/*
 * Narrows element tag rendering to document references. Any reference that is not a
 * DocumentReference hides the label. A document reference is cast and passed, with its parent
 * reference unchanged, to the subclass hook.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

public abstract class DocumentTagLabelRenderer extends ElementTagLabelRenderer {

    // ELEMENT REFERENCE:

    @Override
    protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
        // Folder references and other element kinds fall through to false, so the tag stays
        // hidden.
        if (reference instanceof DocumentReference) {
            return renderDocumentReferenceVisible(taggable, label, parentReference, (DocumentReference) reference, selected, focused);
        }
        return false;
    }

    // ABSTRACT:

    protected abstract boolean renderDocumentReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, DocumentReference reference, boolean selected, boolean focused);

}
