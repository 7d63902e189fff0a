package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable carrying one object within this JVM under {@link DataFlavors#objectFlavor}, for
 * example an element reference copied to the clipboard.
 */
public class ObjectTransferable implements Transferable {

	private Object object;

	public ObjectTransferable(Object object) {
		this.object = object;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavors.objectFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavors.objectFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return object;
	}
}
