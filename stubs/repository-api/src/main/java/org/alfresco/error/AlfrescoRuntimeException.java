/*
 * Stand-in: the repository's base runtime exception (the repository host is not served).
 */
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlfrescoRuntimeException(String msgId) {
        super(msgId);
    }
}
