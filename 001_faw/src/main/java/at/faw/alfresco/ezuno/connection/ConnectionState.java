package at.faw.alfresco.ezuno.connection;

import at.faw.alfresco.ezuno.model.remote.User;

/**
 * Immutable connection state: online (connected and logged in), reachable (the server answers,
 * whether or not the login worked) and the user logged in, which is null while offline.
 */
public final class ConnectionState {

  /** Not connected and the server is not reachable. */
  public static final ConnectionState OFFLINE = new ConnectionState(false, false, null);

  private final boolean online;
  private final boolean reachable;
  private final User user;

  private ConnectionState(boolean online, boolean reachable, User user) {
    this.online = online;
    this.reachable = reachable;
    this.user = user;
  }

  /**
   * Connected and logged in as the given user.
   */
  public static ConnectionState online(User user) {
    return new ConnectionState(true, true, user);
  }

  /**
   * Not connected. reachable tells whether the server answered, e.g. when only the login failed.
   */
  public static ConnectionState offline(boolean reachable) {
    return reachable ? new ConnectionState(false, true, null) : OFFLINE;
  }

  public boolean isOnline() {
    return online;
  }

  public boolean isReachable() {
    return reachable;
  }

  public User getUser() {
    return user;
  }

  @Override
  public String toString() {
    if (online) {
      return "ONLINE(" + (user == null ? "?" : user.getUserName()) + ")";
    }
    return reachable ? "OFFLINE(reachable)" : "OFFLINE";
  }
}
