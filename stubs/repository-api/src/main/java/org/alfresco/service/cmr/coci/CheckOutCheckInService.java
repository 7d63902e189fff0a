/*
 * Stand-in: the repository's check-out/check-in service, the members the module calls (the repository host is not
 * served). The in-memory implementation is org.alfresco.repo.standin.InMemoryCheckOutCheckInService.
 */
package org.alfresco.service.cmr.coci;

import org.alfresco.service.cmr.repository.NodeRef;

public interface CheckOutCheckInService {

    /**
     * The original of a working copy, or null for a node that is no working copy.
     */
    NodeRef getCheckedOut(NodeRef nodeRef);

    boolean isWorkingCopy(NodeRef nodeRef);

    /**
     * True for an original that has a working copy (not for the working copy itself).
     */
    boolean isCheckedOut(NodeRef nodeRef);
}
