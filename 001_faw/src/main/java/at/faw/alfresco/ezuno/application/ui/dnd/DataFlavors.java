/*
 * Flavor constants that pass a ListSelectionEvent, a single Object or an Object array by reference
 * within one running Java VM, with no serialization.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.datatransfer.DataFlavor;

import javax.swing.event.ListSelectionEvent;

public class DataFlavors extends DataFlavor {
	public static final DataFlavor listSelectionFlavor = new DataFlavor(ListSelectionEvent.class,
			DataFlavor.javaJVMLocalObjectMimeType);
	public static final DataFlavor objectFlavor = new DataFlavor(Object.class,
			DataFlavor.javaJVMLocalObjectMimeType);
	public static final DataFlavor objectArrayFlavor = new DataFlavor(Object[].class,
			DataFlavor.javaJVMLocalObjectMimeType);
}
