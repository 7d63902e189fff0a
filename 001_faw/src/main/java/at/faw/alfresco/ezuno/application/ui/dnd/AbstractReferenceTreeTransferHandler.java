/*
 * Swing TransferHandler base for a tree of remote element references. On export it wraps the
 * selected paths in a TreePathReferenceTransfer for the clipboard or a drag. On import it routes
 * the incoming data by kind: OutlookDD items are saved as files into the drag-and-drop temp
 * container and passed to upload; tree-path or element-reference transfers are resolved to tree
 * paths and passed to retarget as a move or copy; plain file lists go straight to upload.
 * canImport accepts or rejects based on the target reference's state and adjusts the drop action,
 * and importData runs that check again before acting. Subclasses supply path lookup, selection,
 * retarget and upload.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import de.wim.outldd.OutlookDD;
import de.wim.outldd.OutlookData;
import de.wim.outldd.OutlookItem;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReferenceTreeTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;
	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(AbstractReferenceTreeTransferHandler.class);
	/**
	 * Transient, so serializing the handler skips the service and the field is null after
	 * deserialization.
	 */
	private transient RemoteService remoteService;
	/**
	 * Byte limit handed to every TreePathReferenceTransfer that createTransfer builds.
	 */
	private long maxFileSize;

	protected AbstractReferenceTreeTransferHandler(RemoteService remoteService, long maxFileSize) {
		this.remoteService = remoteService;
		this.maxFileSize = maxFileSize;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	protected long getMaxFileSize() {
		return maxFileSize;
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		super.exportDone(source, data, action);
		// Passes the finished action to the transferable; exportToClipboard calls this with NONE,
		// and with null data, when nothing was exported.
		TreePathReferenceTransferable.setAction(data, action);
	}

	@Override
	public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
		// Only COPY or MOVE is exported, and only if the source allows it; getSourceActions here
		// returns COPY_OR_MOVE, so the mask test matters only when a subclass overrides it.
		if ((action == COPY || action == MOVE) && (getSourceActions(comp) & action) != 0) {
			TreePathReferenceTransfer transfer = createTransfer(action);
			// An empty transfer, meaning no selected path allows this action, leaves the clipboard
			// untouched and falls through to exportDone with NONE.
			if (!transfer.isEmpty()) {
				final TreePathReferenceTransferable transferable = new TreePathReferenceTransferable(transfer, false);
				try {
					// The owner is null, so no lostOwnership callback is registered.
					clip.setContents(transferable, null);
					exportDone(comp, transferable, action);
					return;
				} catch (IllegalStateException ise) {
					exportDone(comp, transferable, NONE);
					throw (ise);
				}
			}
		}
		exportDone(comp, null, NONE);
	}

	/**
	 * Keeps only selected paths whose reference exists and allows the action: MOVE needs isMovable
	 * and COPY needs isCopyable, and any other action keeps no path. For example, three selected
	 * paths where one reference is null and one is not copyable give a COPY transfer with one
	 * path.
	 */
	protected TreePathReferenceTransfer createTransfer(int action) {
		TreePath[] paths = getSelection();
		List<TreePath> validPaths = new ArrayList<>(paths.length);
		for (TreePath path : paths) {
			ElementReference reference = getReference(path);
			if (reference != null) {
				if ((action == MOVE && reference.isMovable()) || (action == COPY && reference.isCopyable())) {
					validPaths.add(path);
				}
			}
		}
		paths = validPaths.toArray(new TreePath[validPaths.size()]);
		return new TreePathReferenceTransfer(getRemoteService(), paths, action, getMaxFileSize());
	}

	@Override
	protected TreePathReferenceTransferable createTransferable(JComponent c) {
		TreePathReferenceTransfer transfer = createTransfer(COPY);
		return transfer.isEmpty() ? null : new TreePathReferenceTransferable(transfer, true);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;

		TreePath targetPath = getTarget(support);
		if (targetPath == null)
			return false;

		if (support.isDrop() ? OutlookDD.isDataAvail() : OutlookDD.isClipboardDataAvail()) {
			return importOutlookData(targetPath);
		}

		if (support.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
			return importObjects(support, targetPath);
		}

		if (support.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
			return importObjects(support, targetPath);
		}

		if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return importFiles(support, targetPath);
		}

		return false;
	}

	/**
	 * Reports success even when no file was produced, because uploadOutlookFiles returns silently
	 * in that case.
	 */
	private boolean importOutlookData(TreePath targetPath) {
		uploadOutlookFiles(targetPath);
		return true;
	}

	/**
	 * A drop uses the drop action as set by updateImport, while a paste uses the action stored in
	 * the transfer at export time. Tree-path transfers are tried first; element-reference
	 * transfers are mapped to tree paths through getPaths.
	 */
	private boolean importObjects(final TransferSupport support, TreePath targetPath) {
		int action = COPY;
		if (support.isDrop()) {
			action = support.getDropAction();
		}

		final Transferable transferable = support.getTransferable();

		TreePathReferenceTransfer transfer = getPathTransfer(transferable);
		if (transfer != null && !transfer.isEmpty()) {
			if (!support.isDrop()) {
				// via paste
				action = transfer.getAction();
			}
			// Any action other than MOVE is handled as COPY.
			RetargetMode mode = (action == MOVE ? RetargetMode.MOVE : RetargetMode.COPY);
			retarget(mode, targetPath, transfer.getPaths());
			// Emptying the clipboard after a move stops the same items from being pasted again as
			// a second move.
			if (mode == RetargetMode.MOVE) {
				// clear the clipboard after moving
				ClipboardSupport.clear();
			}
			return true;
		}

		ElementReferenceTransfer referenceTransfer = getReferenceTransfer(transferable);
		if (referenceTransfer != null && !referenceTransfer.isEmpty()) {
			if (!support.isDrop()) {
				// via paste
				action = referenceTransfer.getAction();
			}
			// References with no path in this tree are dropped; if none remain, retarget still
			// runs with an empty array and true is returned.
			TreePath[] paths = getPaths(referenceTransfer.getReferences());
			RetargetMode mode = (action == MOVE ? RetargetMode.MOVE : RetargetMode.COPY);
			retarget(mode, targetPath, paths);
			if (mode == RetargetMode.MOVE) {
				// clear the clipboard after moving
				ClipboardSupport.clear();
			}
			return true;
		}

		return false;
	}

	/**
	 * Keeps the input order and leaves out references for which getPath returns null, so the
	 * result can be shorter than the input.
	 */
	protected TreePath[] getPaths(ElementReference[] references) {
		List<TreePath> paths = new ArrayList<>();
		for (ElementReference reference : references) {
			TreePath path = getPath(reference);
			if (path != null) {
				paths.add(path);
			}
		}
		return paths.toArray(new TreePath[paths.size()]);
	}

	/**
	 * Any failure reading the data, such as an unsupported flavor or an IO error, yields null,
	 * which callers treat as no data of this kind.
	 */
	protected ElementReferenceTransfer getReferenceTransfer(Transferable transferable) {
		if (transferable.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
			try {
				return (ElementReferenceTransfer) transferable.getTransferData(ElementReferenceTransfer.flavor);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Same pattern as getReferenceTransfer, for the tree-path flavor.
	 */
	protected TreePathReferenceTransfer getPathTransfer(Transferable transferable) {
		if (transferable.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
			try {
				return (TreePathReferenceTransfer) transferable.getTransferData(TreePathReferenceTransfer.flavor);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns true at once, and the outcome arrives only through the callback, which deletes every
	 * listed file when its flag is true. An unreadable file list becomes an empty list that is
	 * still passed to upload.
	 */
	private boolean importFiles(final TransferSupport support, final TreePath path) {
		List<File> files = getFiles(support);
		upload(path, new ImportCallback() {
			@Override
			public void succeeded(boolean delete) {
				logger.debug("Succeeded to import files to {}", path);
				if (delete) {
					files.forEach(file -> {
						FileUtils.deleteQuietly(file);
					});
				}
			}

			@Override
			public void failed(boolean delete) {
				logger.debug("Failed to import files to {}", path);
				if (delete) {
					files.forEach(file -> {
						FileUtils.deleteQuietly(file);
					});
				}
			}
		}, files);
		return true;
	}

	private boolean isSupportedDataFlavor(TransferSupport support) {
		// For OutlookDD only the drag buffer is consulted here, and it is accepted whatever
		// flavors the support offers.
		if (OutlookDD.isDataAvail()) {
			return true;
		} else if (support.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
			return true;
		} else if (support.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
			return true;
		} else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (!isSupportedDataFlavor(support)) {
			// support is not relevant for this DnD support
			return false;
		}

		TreePath targetPath = getTarget(support);
		if (targetPath == null) {
			return false;
		}

		ElementReference targetReference = getReference(targetPath);
		if (targetReference == null) {
			return false;
		}

		// A document target can still take files or OutlookDD items, but not other tree elements.
		if (targetReference instanceof DocumentReference) {
			if (support.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
				return false;
			}

			if (support.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
				return false;
			}
		}

		if (!canImport(targetReference)) {
			return false;
		}

		/*
		 * adjust the drop action based on the source and user action
		 */
		updateImport(support);

		return true;
	}

	/**
	 * A target that CheckOutSupport reports as checked out is refused. A folder needs
	 * isChildrenCreatable; any other reference must be neither frozen nor non-updatable.
	 */
	protected boolean canImport(ElementReference target) {
		if (CheckOutSupport.isCheckedOut(target, false)) {
			// checked out
			return false;
		}

		if (target instanceof FolderReference) {
			FolderReference folderReference = (FolderReference) target;
			if (!folderReference.isChildrenCreatable()) {
				return false;
			}
		} else {
			if (target.isFrozen()) {
				return false;
			}

			if (!target.isUpdatable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A paste is left untouched, and tree or element-reference drops keep the user's action. For
	 * other drops the action becomes MOVE only when the source allows MOVE and the user action is
	 * COPY, otherwise COPY. For example, source COPY_OR_MOVE with user COPY gives MOVE, and with
	 * user MOVE gives COPY.
	 */
	protected void updateImport(TransferSupport support) {
		if (support.isDrop()) {
			if (OutlookDD.isDataAvail()) {
				boolean move = (MOVE & support.getSourceDropActions()) == MOVE && (support.getUserDropAction() == COPY);
				support.setDropAction(move ? MOVE : COPY);
			} else {
				if (support.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
					return;
				}
				if (support.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
					return;
				}

				boolean move = (MOVE & support.getSourceDropActions()) == MOVE && (support.getUserDropAction() == COPY);
				support.setDropAction(move ? MOVE : COPY);
			}
		}
	}

	/**
	 * The cast to a file list is unchecked, and any failure gives an immutable empty list.
	 */
	protected List<File> getFiles(TransferSupport support) {
		Transferable transferable = support.getTransferable();
		try {
			return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

	/**
	 * A drop targets the path under the drop location; a paste targets the selection, requested
	 * with forImport set to true.
	 */
	protected TreePath getTarget(TransferSupport support) {
		if (support.isDrop()) {
			return getPath(support.getDropLocation());
		} else {
			return getSelection(true);
		}
	}

	/**
	 * A null target or an empty file list ends here without calling upload, so the callback never
	 * fires.
	 */
	protected void uploadOutlookFiles(final TreePath targetPath) {
		if (targetPath == null) {
			return;
		}
		List<File> files = getOutlookFiles();
		if (files == null || files.isEmpty()) {
			return;
		}
		upload(targetPath, new ImportCallback() {
			@Override
			public void succeeded(boolean delete) {
				logger.debug("Succeeded to import files to {}", targetPath);
				if (delete) {
					files.forEach(file -> {
						FileUtils.deleteQuietly(file);
					});
				}
			}

			@Override
			public void failed(boolean delete) {
				logger.debug("Failed to import files to {}", targetPath);
				if (delete) {
					files.forEach(file -> {
						FileUtils.deleteQuietly(file);
					});
				}
			}
		}, files);
	}

	/**
	 * get the files for outlook drag&drop or copy&paste
	 * 
	 * @return the files created in the drag and drop container of the temp
	 *         file container
	 * @see RemoteService#getTempFileContainer()
	 */
	protected List<File> getOutlookFiles() {
		OutlookData data = null;
		// When both buffers hold data, the drag buffer takes precedence over the clipboard buffer.
		if (OutlookDD.isDataAvail()) {
			data = OutlookDD.getData();
		} else if (OutlookDD.isClipboardDataAvail()) {
			data = OutlookDD.getClipboardData();
		}

		if (data != null) {
			// Writes one file per item. If any item fails, the files already written are not
			// returned and the result is an empty list.
			try {
				FileContainer fileContainer = getDndContainer();
				List<File> files = new ArrayList<File>();
				List<? extends OutlookItem> items = data.getItems();
				for (OutlookItem item : items) {
					File file = createOutlookFile(fileContainer, item);
					files.add(file);
				}
				return files;
			} catch (Exception e) {
				logger.error("Error getting outlook files ", e);
			} finally {
				// Runs whether or not saving succeeded, but only when data was obtained.
				OutlookDD.release();
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Names the file after the item's file name inside the container returned by
	 * getChildFileContainer(), then writes the item's content into it.
	 */
	protected File createOutlookFile(FileContainer fileContainer, OutlookItem item) throws IOException {
		String fileName = item.getFileName();
		File file = fileContainer.getChildFileContainer().createFile(fileName);
		item.saveContent(file);
		return file;
	}

	/**
	 * The dragndrop child of the remote service's temp container; ElementReferenceTransfer
	 * downloads into the same container.
	 */
	protected FileContainer getDndContainer() {
		return getRemoteService().getTempFileContainer().getChildFileContainer(DnDSupport.DND_FILE_CONTAINER);
	}

	protected abstract TreePath getPath(DropLocation location);

	protected abstract TreePath getPath(ElementReference elementReference);

	protected abstract ElementReference getReference(TreePath path);

	protected abstract TreePath getSelection(boolean forImport);

	protected abstract TreePath[] getSelection();

	// mode is either MOVE or COPY
	protected abstract void retarget(RetargetMode mode, TreePath target, TreePath... paths);

	protected abstract void upload(TreePath target, ImportCallback callback, List<File> files);

	/**
	 * upload implementations report the outcome through this interface, and the flag tells the
	 * handler whether to delete the local files it supplied.
	 */
	public interface ImportCallback {
		void succeeded(boolean delete);

		void failed(boolean delete);
	}
}
