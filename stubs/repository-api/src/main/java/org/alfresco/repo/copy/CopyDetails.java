/*
 * Stand-in: what is being copied, handed to copy callbacks (the repository host is not served).
 */
package org.alfresco.repo.copy;

import org.alfresco.service.cmr.repository.NodeRef;

public class CopyDetails {

    private final NodeRef sourceNodeRef;
    private final NodeRef targetParentNodeRef;

    public CopyDetails(NodeRef sourceNodeRef, NodeRef targetParentNodeRef) {
        this.sourceNodeRef = sourceNodeRef;
        this.targetParentNodeRef = targetParentNodeRef;
    }

    public NodeRef getSourceNodeRef() {
        return sourceNodeRef;
    }

    public NodeRef getTargetParentNodeRef() {
        return targetParentNodeRef;
    }
}
