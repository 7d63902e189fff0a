/*
 * Stand-in: the repository's version service, the member the module calls (the repository host is not served).
 */
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface VersionService {

    void ensureVersioningEnabled(NodeRef nodeRef, Map<QName, Serializable> versionProperties);
}
