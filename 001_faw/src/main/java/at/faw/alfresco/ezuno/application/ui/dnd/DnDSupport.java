package at.faw.alfresco.ezuno.application.ui.dnd;

/**
 * constants for multiple drag and drop supports
 */
public interface DnDSupport {
	/**
	 * the name of the folder within {@link RemoteService#getTempFileContainer()
	 * temp-folder}
	 */
	String DND_FILE_CONTAINER = "dragndrop";
}
