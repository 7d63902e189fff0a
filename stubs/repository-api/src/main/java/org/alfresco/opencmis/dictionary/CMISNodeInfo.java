/*
 * Stand-in: the CMIS layer's view of a node (the repository host is not served).
 */
package org.alfresco.opencmis.dictionary;

import org.alfresco.service.cmr.repository.NodeRef;

public class CMISNodeInfo {

    private final NodeRef nodeRef;

    public CMISNodeInfo(NodeRef nodeRef) {
        this.nodeRef = nodeRef;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }
}
