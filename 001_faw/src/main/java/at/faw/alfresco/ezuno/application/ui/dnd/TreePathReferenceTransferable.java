package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transferable for transferring {@link ElementReference}s via drag and drop or copy/paste.
 *
 */
public class TreePathReferenceTransferable implements Transferable {

	private DataFlavor[] dataFlavors;
	private TreePathReferenceTransfer transfer;

	/**
	 * Constructs a new transferable that supports the given
	 * {@link TreePathReferenceTransfer}.
	 *
	 * If file transfer is enabled and the given
	 * {@link TreePathReferenceTransfer} supports file transfer, the file list
	 * flavor is offered in addition.
	 *
	 * @param transfer
	 *            The {@link TreePathReferenceTransfer} to transfer
	 * @param fileTransferEnabled
	 *            If false, transferring files is not possible, independent of
	 *            whether {@link TreePathReferenceTransfer#isFileTransfer()}.
	 */
	public TreePathReferenceTransferable(
			TreePathReferenceTransfer transfer,
			boolean fileTransferEnabled) {
		this.transfer = transfer;
		List<DataFlavor> flavors = new ArrayList<DataFlavor>();
		flavors.add(TreePathReferenceTransfer.flavor);
		if(fileTransferEnabled && transfer.isFileTransfer()) {
			flavors.add(DataFlavor.javaFileListFlavor);
		}
		// isFileTransfer() runs once, here. The file list flavor is offered only when the caller
		// enables it and the transfer agrees, and it is always listed after this class's own
		// flavor.
		dataFlavors = flavors.toArray(new DataFlavor[flavors.size()]);
	}

	/**
	 * Only TreePathReferenceTransfer.flavor and the file list flavor are answered by
	 * getTransferData. Any other flavor set here is offered but throws UnsupportedFlavorException.
	 */
	protected void setDataFlavors(DataFlavor[] dataFlavors) {
		this.dataFlavors = dataFlavors;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return dataFlavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Goes through getTransferDataFlavors() so that setDataFlavors and overrides take effect.
		DataFlavor[] flavors = getTransferDataFlavors();
		for(int i = 0; i < flavors.length; i++) {
			if(flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if(TreePathReferenceTransfer.flavor.equals(flavor)) {
			return getTransfer();
		} else if(DataFlavor.javaFileListFlavor.equals(flavor)) {
			// This branch does not consult the offered flavors, so the files are returned even if
			// the constructor did not offer this flavor.
			return getTransfer().getFiles();
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * @return The transferred {@link TreePathReferenceTransfer}.
	 */
	public TreePathReferenceTransfer getTransfer() {
		return transfer;
	}

	/**
	 * Retrieves the current action stored in the {@link TreePathReferenceTransfer}
	 * that is contained in the given transferable. If the {@link Transferable} does
	 * not contain a {@link TreePathReferenceTransfer} or if the {@link Transferable}
	 * is null, then returns {@link DnDConstants#ACTION_COPY}.
	 *
	 * @param transferable
	 *            The {@link Transferable} that shall be retrieved.
	 * @return The action contained in the {@link TreePathReferenceTransfer} of
	 *         given {@link Transferable} or {@link DnDConstants#ACTION_COPY} if
	 *         {@link Transferable} or {@link TreePathReferenceTransfer} are null.
	 */
	public static int getAction(Transferable transferable) {
		TreePathReferenceTransfer transfer = getTransfer(transferable);
		// Falls back to ACTION_COPY when no transfer is found.
		return (transfer == null ? DnDConstants.ACTION_COPY : transfer.getAction());
	}

	/**
	 * Sets a new action for the given {@link Transferable}. If it contains a
	 * {@link TreePathReferenceTransfer} that {@link TreePathReferenceTransfer}'s
	 * action is set to the given argument.
	 *
	 * @param transferable
	 *            The {@link Transferable} whose action is set.
	 * @param action
	 *            The new action.
	 */
	public static void setAction(Transferable transferable, int action) {
		TreePathReferenceTransfer transfer = getTransfer(transferable);
		if(transfer != null) {
			transfer.setAction(action);
		}
	}

	/**
	 * Returns null for a null transferable or an unsupported flavor. Because it catches Throwable,
	 * errors and a failed cast also yield null.
	 */
	protected static TreePathReferenceTransfer getTransfer(Transferable transferable) {
		if(transferable != null
				&& transferable.isDataFlavorSupported(TreePathReferenceTransfer.flavor)) {
			try {
				return (TreePathReferenceTransfer)
						transferable.getTransferData(TreePathReferenceTransfer.flavor);
			} catch(Throwable e) {
				return null;
			}
		} else {
			return null;
		}
	}

}
