/*
 * Stand-in: the copy service's policies (the repository host is not served).
 */
package org.alfresco.repo.copy;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface CopyServicePolicies {

    interface OnCopyNodePolicy {
        QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "getCopyCallback");

        CopyBehaviourCallback getCopyCallback(QName classRef, CopyDetails copyDetails);
    }
}
