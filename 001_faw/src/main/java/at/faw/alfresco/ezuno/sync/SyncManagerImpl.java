/*
 * Holds syncs by id and passes start, stop and sync to each one in turn, in the order they were
 * added. Every sync call runs with commit on.
 */
package at.faw.alfresco.ezuno.sync;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncManagerImpl implements SyncManager {

    /**
     * Adding a sync with an id already present replaces the old one but keeps its place in the
     * order.
     */
    private Map<String, Sync> syncs = new LinkedHashMap<String, Sync>();

    /**
     * Add a sync.
     * @param sync The sync to be added.
     */
    public void addSync(Sync sync) {
        syncs.put(sync.getId(), sync);
    }

    public void removeSync(Sync sync) {
        syncs.remove(sync.getId());
    }

    public Sync getSync(String id) {
        return syncs.get(id);
    }

    public Collection<Sync> getSyncs() {
        // This is the map's live view, so later adds and removes show through it.
        return syncs.values();
    }

    public void start() {
        for (Sync sync : getSyncs()) {
            sync.start();
        }
    }

    public void stop() {
        for (Sync sync : getSyncs()) {
            sync.stop();
        }
    }

    public void sync(SyncType syncType) {
        for (Sync sync : getSyncs()) {
            sync.sync(syncType, true);
        }
    }


}
