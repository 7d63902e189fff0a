/*
 * Stand-in: what an activity is about (the repository host is not served).
 */
package org.alfresco.service.cmr.activities;

import org.alfresco.service.cmr.repository.NodeRef;

public class ActivityInfo {

    private final NodeRef nodeRef;
    private final String fileName;
    /**
     * Unlike the repository's class, this one carries no parent path, site or file info.
     */
    private final boolean folder;

    public ActivityInfo(NodeRef nodeRef, String fileName, boolean folder) {
        this.nodeRef = nodeRef;
        this.fileName = fileName;
        this.folder = folder;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFolder() {
        return folder;
    }
}
