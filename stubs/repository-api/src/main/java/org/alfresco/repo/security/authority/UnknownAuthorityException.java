/*
 * Stand-in: thrown for an authority name the repository does not know (the repository host is not served).
 */
package org.alfresco.repo.security.authority;

import org.alfresco.error.AlfrescoRuntimeException;

public class UnknownAuthorityException extends AlfrescoRuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownAuthorityException(String msg) {
        super(msg);
    }
}
