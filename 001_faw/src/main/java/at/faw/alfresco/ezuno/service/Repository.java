package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.remote.User;

import java.util.Objects;

/**
 * Static holder: each new instance replaces the service seen by every static getter.
 */
public class Repository {
  private static RemoteService remoteService;
  
  public Repository(RemoteService remoteService) {
    Repository.remoteService = remoteService;
  }
  
  /**
   * Get remote service  
   * @return remote service
   * @throws NullPointerException if remote service does not exists
   */
  public static RemoteService getRemoteService() {
    // Fails until a Repository has been constructed, or if it was given null.
    Objects.requireNonNull(remoteService, "Remote service is not available");
    return remoteService;
  }
  
  /**
   * Get repository service  
   * @return repository service
   * @throws NullPointerException if repository service does not exists
   */
  public static RepositoryService getRepositoryService() {
    return getRemoteService();
  }
  
  /**
   * Get the logged in user 
   * @return current user
   */
  public static User getCurrentUser() {
    // Throws NullPointerException under the same conditions as getRemoteService.
    return getRepositoryService().getConnectionState().getUser();
  }
}
