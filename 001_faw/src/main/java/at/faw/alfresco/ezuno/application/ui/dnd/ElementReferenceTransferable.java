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
public class ElementReferenceTransferable implements Transferable {

	private DataFlavor[] dataFlavors;
	private ElementReferenceTransfer transfer;

	/**
	 * Constructs a new transferable that supports the given
	 * {@link ElementReferenceTransfer}.
	 *
	 * If file transfer is enabled and the given
	 * {@link ElementReferenceTransfer} supports file transfer, the file list
	 * flavor is offered in addition.
	 *
	 * @param transfer
	 *            The {@link ElementReferenceTransfer} to transfer
	 * @param fileTransferEnabled
	 *            If false, transferring files is not possible, independent of
	 *            whether {@link ElementReferenceTransfer#isFileTransfer()}.
	 */
	public ElementReferenceTransferable(
			ElementReferenceTransfer transfer,
			boolean fileTransferEnabled) {
		this.transfer = transfer;
		List<DataFlavor> flavors = new ArrayList<DataFlavor>();
		flavors.add(ElementReferenceTransfer.flavor);
		if(fileTransferEnabled && transfer.isFileTransfer()) {
			flavors.add(DataFlavor.javaFileListFlavor);
		}
		// The flavors are fixed here, so isFileTransfer() is evaluated only once, when the
		// transferable is built. The element flavor always comes first; the file list flavor is
		// offered only when the caller enables it and the transfer agrees.
		dataFlavors = flavors.toArray(new DataFlavor[flavors.size()]);
	}

	/**
	 * Replaces the offered flavors. getTransferData still answers only the element flavor and the
	 * file list flavor, so any other flavor set here is offered but throws
	 * UnsupportedFlavorException.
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
		// Reads through getTransferDataFlavors() so that setDataFlavors and subclass overrides are
		// honoured.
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
		if(ElementReferenceTransfer.flavor.equals(flavor)) {
			return getTransfer();
		} else if(DataFlavor.javaFileListFlavor.equals(flavor)) {
			// The offered flavors are not checked here, so files are returned even when the
			// constructor left the file list flavor out.
			return getTransfer().getFiles();
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	/**
	 * @return The transferred {@link ElementReferenceTransfer}.
	 */
	public ElementReferenceTransfer getTransfer() {
		return transfer;
	}

	/**
	 * Retrieves the current action stored in the {@link ElementReferenceTransfer}
	 * that is contained in the given transferable. If the {@link Transferable} does
	 * not contain a {@link ElementReferenceTransfer} or if the {@link Transferable}
	 * is null, then returns {@link DnDConstants#ACTION_COPY}.
	 *
	 * @param transferable
	 *            The {@link Transferable} that shall be retrieved.
	 * @return The action contained in the {@link ElementReferenceTransfer} of
	 *         given {@link Transferable} or {@link DnDConstants#ACTION_COPY} if
	 *         {@link Transferable} or {@link ElementReferenceTransfer} are null.
	 */
	public static int getAction(Transferable transferable) {
		ElementReferenceTransfer transfer = getTransfer(transferable);
		// ACTION_COPY is the default whenever no transfer can be obtained.
		return (transfer == null ? DnDConstants.ACTION_COPY : transfer.getAction());
	}

	/**
	 * Sets a new action for the given {@link Transferable}. If it contains a
	 * {@link ElementReferenceTransfer} that {@link ElementReferenceTransfer}'s
	 * action is set to the given argument.
	 *
	 * @param transferable
	 *            The {@link Transferable} whose action is set.
	 * @param action
	 *            The new action.
	 */
	public static void setAction(Transferable transferable, int action) {
		ElementReferenceTransfer transfer = getTransfer(transferable);
		if(transfer != null) {
			transfer.setAction(action);
		}
	}

	/**
	 * Returns null for a null transferable or a missing flavor. It also returns null when fetching
	 * or casting throws any Exception, for example when the data is not an
	 * ElementReferenceTransfer.
	 */
	protected static ElementReferenceTransfer getTransfer(Transferable transferable) {
		if(transferable != null
				&& transferable.isDataFlavorSupported(ElementReferenceTransfer.flavor)) {
			try {
				return (ElementReferenceTransfer)
						transferable.getTransferData(ElementReferenceTransfer.flavor);
			} catch(Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

}
