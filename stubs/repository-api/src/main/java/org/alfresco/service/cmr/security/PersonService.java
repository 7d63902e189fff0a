/*
 * Stand-in: the repository's person service, the member the module calls (the repository host is not served).
 */
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PersonService {

    /**
     * The person node of a user (the name matched ignoring case); NoSuchPersonException when there is none and
     * autoCreate is false.
     */
    NodeRef getPerson(String userName, boolean autoCreate);
}
