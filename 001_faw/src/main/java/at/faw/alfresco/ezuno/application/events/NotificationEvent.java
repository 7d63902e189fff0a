/*
 * Carries a message and its log severity to listeners; both values are fixed at construction and
 * never checked for null.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.common.support.LogLevel;

public class NotificationEvent extends ActionApplicationEvent {
    private static final long serialVersionUID = 1L;

    private LogLevel          severity;
    private String            message;

    public NotificationEvent(EventSource source, LogLevel severity, String message) {
        super(source);
        this.severity = severity;
        this.message = message;
    }

    public LogLevel getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }
}
