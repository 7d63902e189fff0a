/*
 * Announces a connection state. isOnline and isOffline both delegate to that state, so it must not
 * be null when either is called.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.connection.ConnectionState;

public class ConnectionEvent extends ActionApplicationEvent {
    private static final long serialVersionUID = 1L;

    private ConnectionState   connectionState;

    public ConnectionEvent(EventSource source, ConnectionState connectionState) {
        super(source);
        this.connectionState = connectionState;
    }

    public boolean isOnline() {
        return connectionState.isOnline();
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

}
