package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

/**
 * Simple context implementation that can be used to store currently used folder
 * references used for importing and exporting single elements or streams.
 * 
 */
public interface WorkContext {

	/**
	 * Retrieve the currently used root folder for import and export to Ezuno
	 * Folder System.
	 * 
	 * @return a {@code FolderReference} containing the UUID for an Ezuno
	 *         folder, or {@code null} if none was set.
	 */
	FolderReference getRoot();

	/**
	 * Retrieve last accessed object path.
	 * <p>
	 * Typically the path is used as initially selected node when displaying a
	 * browser dialog {@link PathChooser}.
	 * 
	 * @return the path for the last accessed folder
	 */
	ObjectPath getPath();

}
