package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.service.RemoteService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores information about the current search context.
 */
public class SearchRootContext {

	private final static Logger logger = LoggerFactory.getLogger(SearchRootContext.class);

	private String displayName;
	private Identity root;
	private FolderReference rootFolder;
	
	private String pageId = "repositoryExplorerPage";

	private boolean executeSearch;

	/**
	 * Default constructor
	 */
	public SearchRootContext() {
	}

	public SearchRootContext(SearchRootContext context) {
		update(context);
	}

	public void update(SearchRootContext context) {
		this.root = context == null ? null : context.root;
		this.rootFolder = context == null ? null : context.rootFolder;
		this.displayName = context == null ? null : context.displayName;
		this.executeSearch = context != null && context.executeSearch;
	}

	/**
	 * Returns the identity of the root folder.
	 */
	public Identity getRoot() {
		return root;
	}

	/**
	 * Resets the root identitiy and the display name.
	 */
	public void resetRoot() {
		setRoot((Identity) null);
		setDisplayName(null);
	}

	/**
	 * Set the identity of the root folder.
	 */
	public void setRoot(Identity root) {
		this.root = root;
		this.rootFolder = null; // reset cache of root folder
	}

	/**
	 * Set a new root folder.
	 */
	public void setRoot(FolderReference rootFolder) {
		if (rootFolder == null) {
			setRoot((Identity) null);
		} else {
			setRoot(rootFolder.getIdentity()); // also resets cache of root folder
			this.rootFolder = rootFolder;
		}
	}

	/**
	 * Returns the root folder for the specified remote service.
	 */
	public FolderReference getRoot(RemoteService remoteService) {
		if (rootFolder == null) {
			rootFolder = getRoot(getRoot(), remoteService);
		}
		return rootFolder;
	}

	/**
	 * Returns the root folder for the specified identity and repository.
	 */
	public static FolderReference getRoot(Identity root, RemoteService remoteService) {
		if (root != null) {
			try {
				ElementReference reference = remoteService.getElementById(root, true);
				return reference instanceof FolderReference ? (FolderReference) reference : null;
			} catch (Exception e) {
				logger.warn("Could not resolve root folder for \"{}\" caused by \"{}\"", root, e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

	public static FolderReference getRoot(ObjectPath root, RemoteService remoteService) {
		if (root != null) {
			try {
				ElementReference reference = remoteService.getElementAtPath(root);
				return reference instanceof FolderReference ? (FolderReference) reference : null;
			} catch (Exception e) {
				logger.warn("Could not resolve root folder for \"{}\" caused by \"{}\"", root, e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Sets the display name.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the page id of the page were the search result have to be shown.
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * Returns the page id of the page were the search result have to be shown.
	 */
	public String getPageId() {
		return pageId;
	}

	/**
	 * Returns <i>true</i> if the search has to be performed.
	 */
	public boolean isExecuteSearch() {
		return executeSearch;
	}

	/**
	 * Sets if the search has to be performed.
	 */
	public void setExecuteSearch(boolean executeSearch) {
		this.executeSearch = executeSearch;
	}

}
