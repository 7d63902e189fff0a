/*
 * Stand-in: the web UI framework's user of a request (the web UI server is not served).
 */
package org.springframework.extensions.webscripts.connector;

public class User {

    private final String id;
    private final boolean admin;

    public User(String id, boolean admin) {
        this.id = id;
        this.admin = admin;
    }

    public String getId() {
        return id;
    }

    public boolean isAdmin() {
        return admin;
    }
}
