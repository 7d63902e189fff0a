/*
 * Hands out a new RemoteFileSystemView over the same drive on each call, so every view keeps its
 * own working directory; the user argument is not used.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

public class RemoteFileSystemFactory implements FileSystemFactory {
	private FtpDrive drive;

	/**
	 * Constructor.
	 * 
	 * @param drive
	 */
	public RemoteFileSystemFactory(FtpDrive drive) {
		this.drive = drive;
	}

	@Override
	public FileSystemView createFileSystemView(User user) throws FtpException {
		return new RemoteFileSystemView(drive);
	}
}
