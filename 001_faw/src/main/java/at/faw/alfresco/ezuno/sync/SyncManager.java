package at.faw.alfresco.ezuno.sync;

import java.util.Collection;

/**
 * Registry of syncs by id that starts, stops and runs them together.
 */
public interface SyncManager {
    /**
     * Add a sync.
     * @param sync The sync to be added.
     */
    void addSync(Sync sync);
    void removeSync(Sync sync);
    Sync getSync(String id);
    Collection<Sync> getSyncs();

    void start();
    void stop();
    void sync(SyncType syncType);
}
