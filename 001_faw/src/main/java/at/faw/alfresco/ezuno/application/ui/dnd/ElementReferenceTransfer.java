/*
 * Clipboard or drag payload holding element references and the requested action, identified by a
 * serialized-object flavor. The first call to getFiles downloads each document reference into the
 * drag-and-drop temp container, provided isFileTransfer allows the selection. Later calls reuse
 * the cached reference-to-file map and file list.
 */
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

import org.apache.commons.lang3.ArrayUtils;

public class ElementReferenceTransfer extends AbstractReferenceTransfer {
	/**
	 * The MIME type names this class as the serialized object; the simple class name is the
	 * human-readable name.
	 */
	public static final DataFlavor flavor = new DataFlavor(
			"application/x-java-serialized-object;class=" + ElementReferenceTransfer.class.getName(),
			ElementReferenceTransfer.class.getSimpleName());

	private int action;
	private ElementReference[] references;
	private Map<ElementReference, File> fileMap;
	private List<File> fileList;
	private RemoteService remoteService;
	private long maxFileSize;

	public ElementReferenceTransfer(RemoteService remoteServices, ElementReference[] references, int action,
			long maxFileSize) {
		this.remoteService = remoteServices;
		this.references = references;
		this.action = action;
		this.maxFileSize = maxFileSize;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * A null or zero-length reference array counts as empty.
	 */
	public boolean isEmpty() {
		return ArrayUtils.isEmpty(references);
	}

	public ElementReference[] getReferences() {
		return references;
	}

	/**
	 * Files follow the HashMap's value order, not the order of the references array.
	 */
	public List<File> getFiles() {
		if (fileList == null) {
			fileList = new ArrayList<>(getFileMap().values());
		}
		return fileList;
	}

	private Map<ElementReference, File> getFileMap() {
		if (fileMap == null) {
			fileMap = loadFilesMap();
		}
		return fileMap;
	}

	/**
	 * Only DocumentReference entries are downloaded, overwriting any same-named file and reporting
	 * no progress. A null result from downloadDocument leaves that reference out, and above the
	 * limits the map stays empty.
	 */
	private Map<ElementReference, File> loadFilesMap() {
		Map<ElementReference, File> fileMap = new HashMap<>();
		if (isFileTransfer()) {
			FileContainer fileContainer = remoteService.getTempFileContainer()
					.getChildFileContainer(DnDSupport.DND_FILE_CONTAINER);
			ElementReference[] references = getReferences();
			for (ElementReference reference : references) {
				if (reference instanceof DocumentReference) {
					File file = fileContainer.getChildFileContainer().createFile(reference.getName());
					file = remoteService.downloadDocument((DocumentReference) reference, file,
							TargetOption.OVERWRITE_EXISTING, ProgressMonitor.NO_PROGRESS);
					if (file != null) {
						fileMap.put(reference, file);
					}
				}
			}
		}
		return fileMap;
	}

	/**
	 * More than 10 files, or a total byte count above maxFileSize, rules out a file transfer. For
	 * example, 10 files of 1 MB under a 20 MB limit pass, while 11 files fail whatever their size.
	 */
	public boolean isFileTransfer() {
		ElementReference[] references = getReferences();
		FileMetrics metrics = FileMetrics.getMetrics(references);
		if (metrics.getFileCount() > 10) {
			return false;
		}
		if (metrics.getByteCount() > getMaxFileSize()) {
			return false;
		}

		return true;
	}

	@Override
	public <T extends ElementReference> T getReference(Class<T> type) {
		for (ElementReference reference : references) {
			if (type.isInstance(reference)) {
				return (T) reference;
			}
		}
		return null;
	}
}
