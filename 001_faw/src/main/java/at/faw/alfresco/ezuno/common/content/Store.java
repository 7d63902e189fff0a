/*
 * Contract for a hierarchical content store whose entries are Resource objects addressed by
 * Location. Callers navigate from getRoot through getChildren and getParent, create, delete, move
 * and copy entries, and read their content. Registered StoreListener instances are told of
 * changes, and getFeatures says whether the store offers modification listening.
 */
package at.faw.alfresco.ezuno.common.content;

import java.io.InputStream;
import java.util.List;

public interface Store {

	/*
	 * Store features
	 */
	StoreFeatures getFeatures();

	/*
	 * General store features
	 */
	boolean isAvailable();

	/*
	 * Retrieve resource
	 */
	Resource getRoot();

	List<Resource> getChildren(Location location);

	Resource getParent(Location location);

	/*
	 * Resource creation/deletion
	 */
	Resource create(Location location, String name) throws StoreException;

	Resource create(Location location, String name, InputStream content) throws StoreException;

	boolean delete(Location path);

	/*
	 * Copy, move
	 */
	void move(Resource resource, Location target, CreateOption... options) throws StoreException;

	void copy(Resource resource, Location target, CreateOption... options) throws StoreException;

	/*
	 * Resource informations
	 */
	boolean exists(Location path);

	Resource getResource(Location path);

	InputStream getContent(Location path);

	/*
	 * Modification listener
	 */
	void addStoreListener(StoreListener listener);

	void removeStoreListener(StoreListener listener);

}
