/*
 * Provides the FTP server's file system for one view. It turns FTP locations into repository paths
 * and hands out RootFile or RemoteFile objects for them. The repository root is fetched once and
 * cached. The working directory starts at the home directory, which is that root. getFile combines
 * a location with the root and the working directory, then applies the drive's mapping for the
 * first path segment.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFileSystemView implements FileSystemView {
	private static final Logger logger = LoggerFactory.getLogger(RemoteFileSystemView.class);
	private FtpDrive drive;
	/**
	 * Null until first requested, then set to the home directory.
	 */
	private FtpFile workingDirectory;
	private FolderReference root;

	/**
	 * Constructor.
	 * 
	 * @param drive
	 */
	public RemoteFileSystemView(FtpDrive drive) {
		this.drive = drive;
	}

	protected FtpDrive getDrive() {
		return drive;
	}

	protected RemoteService getRemoteService() {
		return getDrive().getRemoteService();
	}

	public FolderReference getRoot() {
		if (root == null) {
			root = getRemoteService().getRoot();
		}
		return root;
	}

	@Override
	public FtpFile getHomeDirectory() throws FtpException {
		FolderReference root = getRoot();
		return new RootFile(root.getPath(), root, getDrive());
	}

	@Override
	public FtpFile getWorkingDirectory() throws FtpException {
		if (workingDirectory == null) {
			workingDirectory = getHomeDirectory();
		}
		return workingDirectory;
	}

	@Override
	public boolean changeWorkingDirectory(String dir) throws FtpException {
		FtpFile folder = getFile(dir);
		// A missing path is not a directory, so the call returns false and the working directory
		// stays unchanged.
		if (folder.isDirectory()) {
			workingDirectory = folder;
			return true;
		}
		return false;
	}

	@Override
	public FtpFile getFile(String location) throws FtpException {
		FolderReference root = getRoot();
		// Merges the root path, the current working directory and the requested location, which
		// may be absolute or relative, into one path.
		ObjectPath path = new ObjectPath(FtpFileUtils.getPhysicalName(root.getPath().toPathString(), getWorkingDirectory().getAbsolutePath(),
				location, false));
		// The root gets a RootFile carrying the cached root reference instead of a RemoteFile that
		// would look it up.
		if (path.isRoot()) {
			return new RootFile(path, root, getDrive());
		}
		path = resolve(path);
		return new RemoteFile(path, getDrive());
	}

	/**
	 * If the drive maps the first segment to a path, the result is that mapped path followed by
	 * the given path with removeRoot applied. Otherwise the path is returned unchanged.
	 */
	protected ObjectPath resolve(ObjectPath path) {
		String root = path.getFirstSegment();
		if (root != null) {
			ObjectPath mappedPath = getDrive().getMapping().get(root);
			if (mappedPath != null) {
				mappedPath = ObjectPath.copy(mappedPath).append(ObjectPath.copy(path).removeRoot());
				logger.debug("Resolve path {} to {}", path, mappedPath);
				return mappedPath;
			}
		}
		return path;
	}

	@Override
	public boolean isRandomAccessible() throws FtpException {
		// Callers must open streams at offset 0; RemoteFile throws for any other offset.
		return false;
	}

	@Override
	public void dispose() {
		// Do nothing
	}
}
