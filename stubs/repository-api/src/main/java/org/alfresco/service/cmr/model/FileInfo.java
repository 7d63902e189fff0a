/*
 * Stand-in: the repository's file/folder listing entry (the repository host is not served).
 */
package org.alfresco.service.cmr.model;

import org.alfresco.service.cmr.repository.NodeRef;

public interface FileInfo {

    NodeRef getNodeRef();

    boolean isFolder();
}
