package at.faw.alfresco.ezuno.connection;

/**
 * Something that connects to the repository and reports its connection state.
 */
public interface ConnectionAware {

  /**
   * Connects (again) and returns the state reached; never null.
   */
  ConnectionState connect();

  /**
   * The state of the last connect or disconnect; never null.
   */
  ConnectionState getConnectionState();

}
