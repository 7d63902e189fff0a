/*
 * Holds one resource of a Store: its name, ObjectPath, modification date and folder flag, all
 * handed out unchanged through the Resource getters. The protected constructor assigns every field
 * first and then calls validate, so no instance is ever built with a null store, name, path or
 * modified date. The folder flag is a primitive and needs no check. There are no setters.
 */
package at.faw.alfresco.ezuno.common.content;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.util.Date;

public class ResourceImpl implements Resource {

	/*
	 * Attributes
	 */
	private String name;
	private ObjectPath path;
	private Date modified;
	private boolean folder;
	private Store store;

	/*
	 * Constructor
	 */
	protected ResourceImpl(Store store, String name, ObjectPath path, Date modified, boolean folder) {
		this.store = store;
		this.name = name;
		this.path = path;
		this.modified = modified;
		this.folder = folder;

		// Runs after the assignments because validate reads the fields; the first null found
		// throws IllegalArgumentException, so construction fails.
		validate();
	}

	/*
	 * Validate
	 */
	private void validate() {
		if (store == null)
			throw new IllegalArgumentException("Store must not be null");

		if (name == null)
			throw new IllegalArgumentException("Name must not be null");

		if (path == null)
			throw new IllegalArgumentException("Path must not be null");

		if (modified == null)
			throw new IllegalArgumentException("Modified must not be null");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.content.Resource#getStore()
	 */
	public Store getStore() {
		return store;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.content.Resource#getName()
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.content.Resource#getPath()
	 */
	public ObjectPath getPath() {
		return path;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.content.Resource#getModified()
	 */
	public Date getModified() {
		// Returns the same Date object the constructor received, so changing it changes this
		// resource's date.
		return modified;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.content.Resource#isFolder()
	 */
	public boolean isFolder() {
		return folder;
	}
}
