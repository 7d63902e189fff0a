/*
 * Stand-in: the repository's cache interface (the repository host is not served). The in-memory implementation is
 * org.alfresco.repo.cache.DefaultSimpleCache.
 */
package org.alfresco.repo.cache;

import java.io.Serializable;

public interface SimpleCache<K extends Serializable, V> {

    V get(K key);

    void put(K key, V value);
}
