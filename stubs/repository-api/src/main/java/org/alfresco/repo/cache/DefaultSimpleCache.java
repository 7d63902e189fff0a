/*
 * Stand-in: the repository's in-memory cache (the repository host is not served).
 */
package org.alfresco.repo.cache;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultSimpleCache<K extends Serializable, V> implements SimpleCache<K, V> {

    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();

    @Override
    public V get(K key) {
        return map.get(key);
    }

    /**
     * A null value removes the entry.
     */
    @Override
    public void put(K key, V value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
