/*
 * Stand-in: decides whether a type's or aspect's properties go into a copy (the repository host is not served).
 */
package org.alfresco.repo.copy;

import org.alfresco.service.namespace.QName;

public interface CopyBehaviourCallback {

    boolean getMustCopy(QName classQName, CopyDetails copyDetails);
}
