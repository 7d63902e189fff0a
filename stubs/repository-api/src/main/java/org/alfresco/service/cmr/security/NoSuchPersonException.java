/*
 * Stand-in: thrown for a user name without a person (the repository host is not served).
 */
package org.alfresco.service.cmr.security;

import org.alfresco.error.AlfrescoRuntimeException;

public class NoSuchPersonException extends AlfrescoRuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPersonException(String userName) {
        super("No person for user name " + userName);
    }
}
