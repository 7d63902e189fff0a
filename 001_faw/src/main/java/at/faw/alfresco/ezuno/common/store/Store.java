/*
 * Generic key-to-value store contract with get, set and clear.
 */
package at.faw.alfresco.ezuno.common.store;

public interface Store<V, K> {
	V getValue(K key);

	V setValue(K key, V dirState);
	
	void clear();
}
