/*
 * Stand-in: a webscript failure with the HTTP status to answer (the webscript framework is not served).
 */
package org.springframework.extensions.webscripts;

public class WebScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public WebScriptException(int status, String message) {
        super(message);
        this.status = status;
    }

    public WebScriptException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
