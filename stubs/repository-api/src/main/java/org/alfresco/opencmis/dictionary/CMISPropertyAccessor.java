/*
 * Stand-in: reads one CMIS property of a node (the repository host is not served).
 */
package org.alfresco.opencmis.dictionary;

import java.io.Serializable;

public interface CMISPropertyAccessor {

    String getName();

    Serializable getValue(CMISNodeInfo nodeInfo);
}
