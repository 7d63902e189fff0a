package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXLabel;

/**
 * Works like the document and folder renderers, but the accepted reference type is given as a
 * Class at construction.
 */
public abstract class ElementTypeTagLabelRenderer<T extends ElementReference> extends ElementTagLabelRenderer {

    private Class<T> type;

    /**
     * type must not be null, because isInstance is called on it for every render.
     */
    public ElementTypeTagLabelRenderer(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    // ELEMENT REFERENCE:

    @Override
    protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
        // isInstance accepts subtypes of T and is false for null. It guards the unchecked cast
        // below.
        if (type.isInstance(reference)) {
            return renderReferenceVisible(taggable, label, parentReference, (T) reference, selected, focused);
        }
        return false;
    }

    // ABSTRACT:

    /**
     * Render the label as visible or invisible.
     *
     * @param label     component to configure
     * @param reference selected rows element of the configured type
     * @param selected  is the currently selected (true) or not (false)
     * @param focused   has the current focus (true) or not (false)
     * @return {@code true} make the tag-label visible, {@code false} the tag-label invisible
     */
    protected abstract boolean renderReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, T reference, boolean selected, boolean focused);

}
