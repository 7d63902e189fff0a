package at.faw.alfresco.ezuno.service;

/**
 * Posts the client's activities as audit entries to the repository's web UI statistics.
 */
public interface AuditShareService {

}
