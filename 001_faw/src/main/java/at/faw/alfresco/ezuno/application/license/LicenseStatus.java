package at.faw.alfresco.ezuno.application.license;

/**
 * Possible status values for license validation
 *
 */
public enum LicenseStatus {
  /**
   * Validation is still running
   */
  PENDING,
  /**
   * License is valid or no validation required
   */
  VALID,
  /**
   * License validation failed because of unexpected error
   */
  ERROR,
  /**
   * License file could not be found in repository
   */
  FILE_NOT_FOUND,
  /**
   * License file exists but content could not be read
   */
  FILE_NOT_READ,
  /**
   * License is invalid
   */
  INVALID,
  /**
   * License has expired
   */
  EXPIRED,
  /**
   * ezuno is licensed for another version
   */
  INVALID_EZUNO_VERSION,
  /**
   * ezuno is licensed for another Alfresco version
   */
  INVALID_ALFRESCO_VERSION,
  /**
   * ezuno is licensed for another repository host
   */
  INVALID_HOST,
  /**
   * ezuno group was not found in repository
   */
  NO_EZUNO_GROUP,
  /**
   * Currently logged in user does not belong to ezuno user group
   */
  NO_EZUNO_USER,
  /**
   * There are more ezuno user than licensed
   */
  TOO_MANY_EZUNO_USERS,
  /**
   * Connection to the repository could not be acquired (no credentials, repository host can't be reached, ...) 
   */
  FAILED_NO_CONNECTION,
  /**
   * The server is not active, activation is required in order to run ezuno
   */
  NOT_ACTIVATED;

}
