/*
 * Stand-in: the check-out/check-in service's policies, bound by the QNames {http://www.alfresco.org}beforeCheckOut,
 * onCheckOut, beforeCheckIn, beforeCancelCheckOut (the repository host is not served).
 */
package org.alfresco.repo.coci;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface CheckOutCheckInServicePolicies {

    interface BeforeCheckOut {
        void beforeCheckOut(NodeRef nodeRef, NodeRef destinationParentNodeRef, QName destinationAssocTypeQName, QName destinationAssocQName);
    }

    interface OnCheckOut {
        void onCheckOut(NodeRef workingCopy);
    }

    interface BeforeCheckIn {
        void beforeCheckIn(NodeRef workingCopyNodeRef, Map<String, Serializable> versionProperties, String contentUrl, boolean keepCheckedOut);
    }

    interface BeforeCancelCheckOut {
        void beforeCancelCheckOut(NodeRef workingCopyNodeRef);
    }
}
