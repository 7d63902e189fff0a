package at.faw.alfresco.ezuno.application.ui.dnd;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.TargetOption;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An {@link ElementReferenceTransfer} with support for file transfers.
 *
 * Note that the elements based on the {@link ElementReference}s returned from
 * the {@link #getReferences()} method will not be accessed and it is up to the
 * target of the transfer to do so. Files are downloaded the first time
 * {@link #getFiles()} is called. This class uses
 * the {@link RemoteService#getTempFileContainer()} method to access the
 * temporary dir, creates a dragndrop directory inside it, will create files
 * inside that directory. It is up to the user of this class to remove these
 * files after they have been processed. It is suggested to delete the
 * "dragndrop" directory after the {@link Transferable} that has been transfered
 * by this class has been processed.
 *
 */
public class TreePathReferenceTransfer
		extends AbstractReferenceTransfer {

	/**
	 * A data flavor for transferring instances of this class.
	 */
	public static final DataFlavor flavor = new DataFlavor(
			"application/x-java-serialized-object;class="
					+ TreePathReferenceTransfer.class.getName(),
			TreePathReferenceTransfer.class.getSimpleName());

	private int action;
	private TreePath[] paths;
	/**
	 * fileMap and fileList are filled on the first getFiles() call and then kept, so documents are
	 * downloaded at most once per instance.
	 */
	private Map<ElementReference, File> fileMap;
	private List<File> fileList;
	private RemoteService remoteService;
	private long maxFileSize;

	/**
	 * paths must not be null for getReferences(), isFileTransfer() or getReference(Class), which
	 * iterate over it. isEmpty() alone tolerates null. maxFileSize limits the total byte count of
	 * all documents.
	 */
	public TreePathReferenceTransfer(
			RemoteService remoteServices,
			TreePath[] paths, int action, long maxFileSize) {
		this.remoteService = remoteServices;
		this.paths = paths;
		this.action = action;
		this.maxFileSize = maxFileSize;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * Returns the action that is set on the {@link ElementReferenceTransfer}.
	 *
	 * The action must be one of the following constants, as defined in
	 * {@link DnDConstants}:
	 * <OL>
	 * <LI>{@link DnDConstants#ACTION_NONE}
	 * <LI>{@link DnDConstants#ACTION_COPY}
	 * <LI>{@link DnDConstants#ACTION_MOVE}
	 * <LI>{@link DnDConstants#ACTION_COPY_OR_MOVE}
	 * </OL>
	 *
	 * @return The action that is set on the {@link ElementReferenceTransfer}.
	 */
	public int getAction() {
		return action;
	}

	/**
	 * Sets the action that is set on the {@link ElementReferenceTransfer}.
	 *
	 * The action must be one of the following constants, as defined in
	 * {@link DnDConstants}:
	 * <OL>
	 * <LI>{@link DnDConstants#ACTION_NONE}
	 * <LI>{@link DnDConstants#ACTION_COPY}
	 * <LI>{@link DnDConstants#ACTION_MOVE}
	 * <LI>{@link DnDConstants#ACTION_COPY_OR_MOVE}
	 * </OL>
	 *
	 * @param action
	 *            The action that is set on the {@link ElementReferenceTransfer}.
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * Returns true if this transfer contains no tree paths, false otherwise.
	 *
	 * @return true if the tree paths are null or empty, false otherwise.
	 */
	public boolean isEmpty() {
		// Both a null array and a zero-length array count as empty.
		return ArrayUtils.isEmpty(paths);
	}

	public TreePath[] getPaths() {
		return paths;
	}

	/**
	 * Returns a list that contains the files of the {@link DocumentReference}s
	 * of this {@link ElementReferenceTransfer}.
	 *
	 * Files are only available if {@link #isFileTransfer()} returns true.
	 * If no files are available (that is, if the file map is empty) then an
	 * empty list is returned.
	 *
	 * The returned files are references to the files that are
	 * downloaded. These files must be removed after the contents was
	 * processed. It is suggested to remove the directory to which the files
	 * were copied, all containing files will be deleted in that case.
	 *
	 * @return A list of files that were contained in the {@link DocumentReference}s
	 *   of this {@link ElementReferenceTransfer}. An empty list is returned if no
	 *   files where available (in particular, if the file map is an empty map)
	 */
	public List<File> getFiles() {
		// The list follows the HashMap's iteration order, not the order of the paths. Later calls
		// return the same list instance.
		if(fileList == null) {
			this.fileList = new ArrayList<File>(getFileMap().values());
		}
		return this.fileList;
	}

	private Map<ElementReference, File> getFileMap() {
		if(fileMap == null) {
			this.fileMap = loadFilesMap();
		}
		return fileMap;
	}

	private Map<ElementReference, File> loadFilesMap() {
		Map<ElementReference, File> fileMap = new HashMap<ElementReference, File>();
		// The limits of isFileTransfer() are checked again here. If they are not met, nothing is
		// downloaded and the map stays empty.
		if(isFileTransfer()) {
			FileContainer fileContainer = remoteService.
					getTempFileContainer().
					getChildFileContainer("dragndrop");
			DocumentReference[] references = getReferences();
			for (DocumentReference reference : references) {
				// Each file is created in a child container of the "dragndrop" container and is
				// named after the document.
				File file = fileContainer.getChildFileContainer().
						createFile(reference.getName());
				// The file returned by the download replaces the created one. A null result leaves
				// that document out of the map and so out of getFiles().
				file = remoteService.downloadDocument(reference, file,
						TargetOption.OVERWRITE_EXISTING, ProgressMonitor.NO_PROGRESS);
				if(file != null) {
					fileMap.put(reference, file);
				}
			}
		}
		return fileMap;
	}

	/**
	 * Returns false for no documents, for more than 10 documents, or when the total size exceeds
	 * getMaxFileSize(). For example, 3 documents totalling 5,000,000 bytes with a limit of
	 * 4,000,000 give false. The references are recomputed on every call.
	 */
	public boolean isFileTransfer() {
		DocumentReference[] references = getReferences();
		FileMetrics metrics = FileMetrics.getMetrics(references);
		if(metrics.getFileCount() == 0) {
			return false;
		}
		if(metrics.getFileCount() > 10) {
			return false;
		}
		if(metrics.getByteCount() > getMaxFileSize()) {
			return false;
		}
		return true;
	}

	private DocumentReference[] getReferences() {
		List<DocumentReference> references = new ArrayList<DocumentReference>();
		// Only DocumentReference results are kept; any other reference, or null, is skipped.
		for (TreePath path : paths) {
			ElementReference reference = getReference(path);
			if(reference instanceof DocumentReference) {
				references.add((DocumentReference) reference);
			}
		}
		return references.toArray(new DocumentReference[references.size()]);
	}

	@Override
	public <T extends ElementReference> T getReference(Class<T> type) {
		for (TreePath path : getPaths()) {
			ElementReference reference = getReference(path);
			if(type.isInstance(reference)) {
				return ((T) reference);
			}
		}
		return null;
	}

}
