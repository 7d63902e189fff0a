package at.faw.alfresco.ezuno.sync;

import java.util.List;

public interface Sync {
	/**
	 * The id that identifies the sync.
	 * 
	 * @return - The id that identifies the sync.
	 */
	public String getId();

	/**
	 * The human readable name of the sync.
	 * 
	 * @return The human readable name of the sync.
	 */
	public String getName();

	/**
	 * Sets the human readable name of the sync.
	 * 
	 * @param name
	 *            The name of the sync.
	 */
	public void setName(String name);

	public void start();

	public void stop();

	/**
	 * Collects changes of the given type; if commit is true they are also committed before the
	 * list is returned.
	 */
	public List<Change> sync(SyncType type, boolean commit);

	public void commit(List<Change> changes);
}
