/*
 * Narrows element tag rendering to folder references. Any other reference type hides the label. A
 * FolderReference is cast and handed, with its unchanged parent reference, to the subclass hook.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

public abstract class FolderTagLabelRenderer extends ElementTagLabelRenderer {

    // ELEMENT REFERENCE:

    @Override
    protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
        // Document references and other element kinds return false here, keeping the tag hidden.
        if (reference instanceof FolderReference) {
            return renderFolderReferenceVisible(taggable, label, parentReference, (FolderReference) reference, selected, focused);
        }
        return false;
    }

    // ABSTRACT:

    protected abstract boolean renderFolderReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, FolderReference reference, boolean selected, boolean focused);

}
