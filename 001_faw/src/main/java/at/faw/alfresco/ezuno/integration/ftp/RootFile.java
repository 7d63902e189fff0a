/*
 * The top of an FTP drive, shown as a read-only virtual directory whose entries come from the
 * drive's mapping rather than from one repository folder. listFiles resolves each mapped path
 * through the drive's RemoteService and wraps every hit in a RemoteFile. delete, mkdir and move
 * always return false, and the directory always reports that it exists but is neither writable nor
 * removable.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.DriveMapping;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootFile extends RemoteFile {

	private static final Logger logger = LoggerFactory.getLogger(RootFile.class);

	public RootFile(ObjectPath path, ElementReference reference, FtpDrive drive) {
		super(path, reference, drive);
	}

	public RootFile(ObjectPath path, FtpDrive drive) {
		super(path, drive);
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean doesExist() {
		return true;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public boolean isWritable() {
		return false;
	}

	@Override
	public List<FtpFile> listFiles() {
		List<FtpFile> files = new ArrayList<>();
		RemoteService remoteService = getDrive().getRemoteService();
		// When the repository is offline the listing is an empty list, not an error.
		if (remoteService.isOnline()) {
			DriveMapping mapping = getDrive().getMapping();
			Iterator<ObjectPath> iter = mapping.getAll().values().iterator();
			while (iter.hasNext()) {
				ObjectPath path = iter.next();
				try {
					ElementReference reference = remoteService.getElementAtPath(path);
					// A null reference only skips the path and leaves its entry in place.
					if (reference != null) {
						RemoteFile file = new RemoteFile(path, reference, getDrive());
						if (file != null) {
							files.add(file);
						}
					}
				} catch (CmisObjectNotFoundException e) {
					// drop mappings whose target no longer exists
					iter.remove();
				} catch (Exception e) {
					// Any other failure is logged and only that path is left out, so one bad entry
					// never hides the rest.
					logger.error("Error creating file for path", e);
				}
			}
		}
		return files;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean move(FtpFile file) {
		return false;
	}
}
