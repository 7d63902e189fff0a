/*
 * Base for drag-and-drop transfers that carry an ElementReference. Subclasses return the reference
 * by type, and the static helper takes one from a tree path's last node.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import javax.swing.tree.TreePath;

public abstract class AbstractReferenceTransfer {
    /**
     * Returns the transferred reference of the given type.
     */
    public abstract <T extends ElementReference> T getReference(Class<T> type);

    /**
     * Returns null unless the last path component is a Node whose user object is an
     * ElementReference.
     */
    public static ElementReference getReference(TreePath path) {
	Object node = path.getLastPathComponent();
	if (node instanceof Node) {
	    Object userObject = ((Node<?>) node).getUserObject();
	    if (userObject instanceof ElementReference) {
		return (ElementReference) userObject;
	    }
	}
	return null;
    }
}
