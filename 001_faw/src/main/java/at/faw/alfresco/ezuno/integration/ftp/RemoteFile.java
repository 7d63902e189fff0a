/*
 * Exposes one repository element as an FtpFile for Apache FtpServer, backed by the drive's
 * RemoteService. The element reference is looked up by path on first need and cached. A null
 * reference means nothing exists at the path yet, which makes it writable but not removable.
 * Uploads go to a temp file and become a new or updated document when the stream closes; reads
 * stream content straight from the service. Renames re-point this object to the new path.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.activation.FileDataSource;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFile implements FtpFile {
	private static final Logger logger = LoggerFactory.getLogger(RemoteFile.class);

	private FtpDrive drive;
	private ObjectPath path;
	/**
	 * Cached repository element for path. It is null until looked up, and it stays null when
	 * nothing exists there.
	 */
	private ElementReference reference;
	/**
	 * Display name: the drive's mapped name for the path if there is one, otherwise the last path
	 * segment.
	 */
	private String name;

	public RemoteFile(ObjectPath path, FtpDrive drive) {
		this(path, null, drive);

	}

	protected RemoteFile(ObjectPath path, ElementReference reference, FtpDrive drive) {
		this.drive = drive;
		init(path, reference);
	}

	protected void init(ObjectPath path, ElementReference reference) {
		this.path = path;
		name = getDrive().getMapping().get(path);
		if (name == null) {
			name = path.getLastSegment();
		}
		this.reference = reference;
	}

	protected FtpDrive getDrive() {
		return drive;
	}

	protected RemoteService getRemoteService() {
		return getDrive().getRemoteService();
	}

	protected ElementReference getReference() {
		// A null result is not remembered, so each call on a missing path asks the remote service
		// again.
		if (reference == null) {
			reference = getRemoteService().exists(getPath());
		}
		return reference;
	}

	public ObjectPath getPath() {
		return path;
	}

	@Override
	public String getAbsolutePath() {
		return path.toPathString();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isHidden() {
		ElementReference reference = getReference();
		// A missing element counts as visible.
		return reference != null && !reference.isVisible();
	}

	@Override
	public boolean isDirectory() {
		ElementReference reference = getReference();
		// A missing element is not a directory, so isFile returns true for it.
		return reference instanceof FolderReference;
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public boolean doesExist() {
		return getReference() != null;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isWritable() {
		ElementReference reference = getReference();
		if (reference == null) {
			// A missing path is writable so that an upload can create a new document there.
			return true;
		}
		return reference.isUpdatable();
	}

	@Override
	public boolean isRemovable() {
		ElementReference reference = getReference();
		return reference != null && reference.isDeletable();
	}

	@Override
	public String getOwnerName() {
		return "user";
	}

	@Override
	public String getGroupName() {
		return "group";
	}

	@Override
	public int getLinkCount() {
		// Links from directory
		return isDirectory() ? 3 : 1;
	}

	@Override
	public long getLastModified() {
		ElementReference reference = getReference();
		// -1 is returned when nothing exists at the path.
		return reference == null ? -1 : reference.getModifiedDate().getTimeInMillis();
	}

	@Override
	public boolean setLastModified(long time) {
		return false;
	}

	@Override
	public long getSize() {
		ElementReference reference = getReference();
		return reference == null ? -1 : reference.getSize();
	}

	@Override
	public boolean mkdir() {
		// The cache is replaced with the created folder. The method reports success
		// unconditionally; failures can only surface as exceptions from the remote service.
		reference = getRemoteService().createFolders(path);
		return true;
	}

	@Override
	public boolean delete() {
		ElementReference reference = getReference();
		if (reference != null) {
			getRemoteService().delete(reference);
			// Clears the cache so later existence checks query the service again.
			this.reference = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean move(FtpFile destination) {
		// An existing target is logged as a warning, and any other Throwable as an error; both
		// cases return false.
		try {
			return moveInternal(destination);
		} catch (CmisContentAlreadyExistsException e) {
			logger.warn("File {} already exists", destination.getAbsolutePath());
		} catch (Throwable e) {
			logger.error("Error moving/renaming file to " + destination.getAbsolutePath(), e);
		}
		return false;
	}

	/**
	 * Chooses by comparing parent paths. /a/x.txt to /a/y.txt has the same parent, so it is a
	 * rename. /a/x.txt to /b/x.txt only moves. /a/x.txt to /b/y.txt moves and then renames.
	 */
	protected boolean moveInternal(FtpFile destination) {
		ObjectPath targetPath = new ObjectPath(destination.getAbsolutePath());
		ObjectPath sourcePath = new ObjectPath(getAbsolutePath());
		ObjectPath targetParentPath = targetPath.getParent();
		ObjectPath sourceParentPath = sourcePath.getParent();
		if (Objects.equals(targetParentPath, sourceParentPath)) {
			// Rename
			reference = getRemoteService().rename(reference, targetPath.getLastSegment());
			// Re-points this object to the new path and reference, which also recomputes its name.
			init(targetPath, reference);
			return true;
		} else {
			// Move
			FolderReference targetReference = (FolderReference) getRemoteService().getElementAtPath(targetParentPath);
			if (targetReference != null) {
				getRemoteService().moveReference(targetReference, reference);
				if (!Objects.equals(sourcePath.getLastSegment(), targetPath.getLastSegment())) {
					try {
						getRemoteService().rename(reference, targetPath.getLastSegment());
					} catch (RuntimeException e) {
						// The name can't be taken there: the file goes back where it was
						getRemoteService().moveReference((FolderReference) getRemoteService().getElementAtPath(sourceParentPath), reference);
						// Rethrown after the move back, so move() logs it and returns false.
						throw e;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public List<FtpFile> listFiles() {
		ElementReference reference = getReference();
		if (reference instanceof FolderReference) {
			FolderReference parent = (FolderReference) reference;
			PageIterator<ElementReference> iter = getRemoteService().getChildren(parent);
			// Collects all pages of children into one list before filtering.
			List<ElementReference> children = PageIteratorSupport.getResult(iter, 1000);
			List<FtpFile> results = new ArrayList<>(children.size());
			for (ElementReference child : children) {
				// Virtual children are left out of listings.
				if (!child.isVirtual()) {
					// Child paths are built from the folder's repository path, and the child
					// reference is passed in so no later lookup is needed.
					ObjectPath path = new ObjectPath(parent.getPath());
					path.append(child.getName());
					results.add(new RemoteFile(path, child, getDrive()));
				}
			}
			return results;
		}
		// null for documents and for missing paths.
		return null;
	}

	@Override
	public OutputStream createOutputStream(long offset) throws IOException {
		// Only offset 0 is supported, which fits the view reporting no random access.
		if (offset != 0) {
			throw new IOException("No random access");
		}
		if (!isWritable()) {
			throw new IOException("No write permission : " + getAbsolutePath());
		}

		// Bytes are buffered in a local temp file; the repository is written only when the stream
		// closes.
		final File file = File.createTempFile("ezftp", ".bin");
		return new FileOutputStream(file) {
			@Override
			public void close() throws IOException {
				// The file is closed first so that it holds every written byte before the upload
				// reads it.
				super.close();
				try {
					// Looked up at close time. If nothing exists, a document named getName() is
					// created in the parent folder. If a document exists, its content is replaced.
					// A folder reference is left as is.
					ElementReference reference = getReference();
					if (reference == null) {
						Map<String, Object> props = new HashMap<>(1);
						props.put(PropertyIds.NAME, getName());
						FolderReference parentReference = (FolderReference) getRemoteService().getElementAtPath(getPath().getParent());
						reference = getRemoteService().createDocument(parentReference, new FileDataSource(file), props, RenamingStrategy.NONE, ProgressMonitor.NO_PROGRESS);
					} else if (reference instanceof DocumentReference) {
						reference = getRemoteService().updateDocument((DocumentReference) reference, new FileDataSource(file), ProgressMonitor.NO_PROGRESS);
					}
				} finally {
					// The temp file is removed whether the upload succeeds or throws.
					FileUtils.deleteQuietly(file);
				}
			}
		};
	}

	@Override
	public InputStream createInputStream(long offset) throws IOException {
		if (offset != 0) {
			throw new IOException("No random access");
		}
		ElementReference reference = getReference();
		// Only documents have content; folders and missing paths give an IOException.
		if (reference instanceof DocumentReference) {
			return getRemoteService().getContentStream((DocumentReference) reference);
		}
		throw new IOException("Not readable");
	}

	@Override
	public Object getPhysicalFile() {
		return getReference();
	}

}
