/*
 * Turns a rendered value into a parent and a child element reference and lets subclasses decide
 * tag visibility from them. A tree node supplies both references, from itself and from its parent;
 * any other value yields only a child. When no child reference can be derived, the label is hidden
 * without calling the subclass.
 */
package at.faw.alfresco.ezuno.application.ui.components.tag;

import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import javax.swing.JComponent;

import org.apache.commons.lang3.tuple.Pair;
import org.jdesktop.swingx.JXLabel;

public abstract class ElementTagLabelRenderer extends AbstractTagLabelRenderer {

    // RENDER:

    @Override
    protected final boolean doRenderVisible(JComponent taggable, JXLabel label, Object value, boolean selected, boolean focused) {
        Pair<ElementReference, ElementReference> pair = getReferencePair(value);
        if (pair != null) {
            ElementReference parent = pair.getLeft();
            ElementReference child = pair.getRight();
            if (child != null) {
                return renderElementReferenceVisible(taggable, label, parent, child, selected, focused);
            }
        }
        return false;
    }

    protected Pair<ElementReference, ElementReference> getReferencePair(Object value) {
        if (value instanceof Node<?>) {
            Node<?> node = (Node<?>) value;
            // If the node has no parent, getReference receives null and returns null, so the
            // parent reference is simply absent.
            Node<?> parentNode = node.getParent();
            return Pair.of(getReference(parentNode), getReference(node));
        } else {
            return Pair.of(null, getReference(value));
        }
    }

    protected ElementReference getReference(Object value) {
        // Nodes are unwrapped to their data first, so a node holding a reference resolves the same
        // as the reference itself.
        if (value instanceof Node<?>) {
            value = ((Node<?>) value).getData();
        }
        if (value instanceof ElementReference) {
            return (ElementReference) value;
        }
        return null;
    }

    // ABSTRACT:

    protected abstract boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused);

}
