/*
 * A Drive that also exposes the RemoteService the FTP file classes use to reach the repository.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.integration.Drive;
import at.faw.alfresco.ezuno.service.RemoteService;

public interface FtpDrive extends Drive {

	public RemoteService getRemoteService();

}
