package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

/**
 * Plain mutable holder with no synchronization. Both values start as null, and null can be set
 * again to clear them.
 */
public class WorkContextImpl implements WorkContext {

	private FolderReference root;

	private ObjectPath path;

	/**
	 * Set the currently used root folder for import and export to Ezuno Folder
	 * System.
	 * 
	 * @param root a {@code FolderReference} containing the UUID for an Ezuno folder.
	 */
	public void setRoot(final FolderReference root) {
		// Accepts null, after which getRoot() reports that no root is set.
		this.root = root;
	}

	/**
	 * Retrieve the currently used root folder for import and export to Ezuno
	 * Folder System.
	 * 
	 * @return a {@code FolderReference} containing the UUID for an Ezuno
	 *         folder, or {@code null} if none was set.
	 */
	public FolderReference getRoot() {
		return root;
	}

	/**
	 * Set last accessed path.
	 * 
	 * @param path the accessed folder path
	 */
	public void setPath(final ObjectPath path) {
		// Stored as given. Callers that keep a reference to the path share it with this context.
		this.path = path;
	}

	/**
	 * Retrieve last accessed object path.
	 * <p>
	 * Typically the path is used as initially selected node when displaying a
	 * browser dialog {@link PathChooser}.
	 * 
	 * @return the path for the last accessed folder
	 */
	public ObjectPath getPath() {
		return path;
	}

}
