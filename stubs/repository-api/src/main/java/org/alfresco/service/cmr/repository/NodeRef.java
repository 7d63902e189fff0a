/*
 * Stand-in: the repository's node reference, written as store-protocol://store-id/node-id (the repository host is
 * not served).
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class NodeRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String nodeRef;

    /**
     * Takes the text form, e.g. "workspace://SpacesStore/0f1e...".
     */
    public NodeRef(String nodeRef) {
        if (nodeRef == null || !nodeRef.matches(".+://.+/.+")) {
            throw new IllegalArgumentException("Not a node reference: " + nodeRef);
        }
        this.nodeRef = nodeRef;
    }

    public String getId() {
        return nodeRef.substring(nodeRef.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeRef && ((NodeRef) o).nodeRef.equals(nodeRef);
    }

    @Override
    public int hashCode() {
        return nodeRef.hashCode();
    }

    @Override
    public String toString() {
        return nodeRef;
    }
}
