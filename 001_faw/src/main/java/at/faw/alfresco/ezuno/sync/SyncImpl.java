/*
 * Runs one synchronization between a source and a target store. A background worker calls
 * sync(DIFF, true) on a schedule, and sync runs doSync and then, if asked, doCommit. The volatile
 * syncing flag allows only one sync or commit at a time; a call arriving while one runs returns at
 * once. doSync and doCommit are protected hooks that do nothing here, and cache merges found
 * changes into one entry per path.
 */
package at.faw.alfresco.ezuno.sync;

import at.faw.alfresco.ezuno.common.content.Store;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.sync.worker.AbstractSyncWorker;
import at.faw.alfresco.ezuno.sync.worker.SyncWorker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncImpl implements Sync {

	private static final Logger logger = LoggerFactory.getLogger(SyncImpl.class);
	private String id;
	private String name;
	private Store sourceStore;
	private Store targetStore;
	private SyncDirection direction;

	private Map<ObjectPath, Change> cache = new HashMap<ObjectPath, Change>();
	private SyncWorker worker;

	private volatile boolean syncing;

	public SyncImpl(String id, String name, Store sourceStore, Store targetStore, SyncDirection direction) {
		super();
		this.id = id;
		this.name = name;
		this.sourceStore = sourceStore;
		this.targetStore = targetStore;
		this.direction = direction;

		// Delays are in milliseconds: the first run comes after 15000, then one every 2000.
		worker = new AbstractSyncWorker(15000, 2000) {

			@Override
			protected void doWork() {
				sync(SyncType.DIFF, true);
			}

		};
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected Store getSourceStore() {
		return this.sourceStore;
	}

	protected Store getTargetStore() {
		return this.targetStore;
	}

	protected SyncDirection getDirection() {
		return this.direction;
	}

	@Override
	public List<Change> sync(SyncType type, boolean commit) {
		// The same flag guards commit, so a sync and a commit also exclude each other.
		if (!tryStartSyncing()) {
			logger.debug("Skipped sync cause sync is in progress");
			return Collections.emptyList();
		}
		// Errors are logged and give an empty list, so no exception reaches the worker; finally
		// always clears the flag.
		try {
			setSyncing(true);
			List<Change> changes = doSync(type);
			if (commit) {
				doCommit(changes);
			}
			return changes;
		} catch (Exception e) {
			logger.error("Sync failed caused by " + e.getMessage(), e);
			return Collections.emptyList();
		} finally {
			setSyncing(false);
		}
	}

	protected List<Change> doSync(SyncType type) {
		return Collections.emptyList();
	}

	public boolean isSyncing() {
		return this.syncing;
	}

	private void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	/**
	 * Check and set happen under the object's lock, so two threads cannot both claim the flag.
	 */
	private synchronized boolean tryStartSyncing() {
		if (this.syncing) {
			return false;
		}
		this.syncing = true;
		return true;
	}

	@Override
	public void commit(List<Change> changes) {
		if (!tryStartSyncing()) {
			logger.debug("Skipped commit cause sync is in progress");
			return;
		}
		try {
			setSyncing(true);
			doCommit(changes);
		} catch (Exception e) {
			logger.error("Commit failed caused by " + e.getMessage(), e);
		} finally {
			setSyncing(false);
		}
	}

	protected void doCommit(List<Change> changes) {
	}

	@Override
	public void start() {
		worker.start();
	}

	@Override
	public void stop() {
		worker.stop();
	}

	/**
	 * A change for a path that is already cached is overlaid with the cached entry, and whichever
	 * ends on top becomes the new entry.
	 */
	protected void cache(List<Change> changes) {
		for (Change r : changes) {
			Change l = cache.get(r.getPath());
			Change o = (l == null ? r : overlay(l, r));
			cache.put(o.getPath(), o);
		}
	}

	private Change overlay(Change l, Change r) {
		if (compare(l, r) <= 0) {
			l.setOverlayed(r);
			return l;
		} else {
			r.setOverlayed(l);
			return r;
		}
	}

	/**
	 * A positive result puts r on top in overlay; zero or negative keeps l on top.
	 */
	private int compare(Change l, Change r) {
		if (l == null) {
			return 1;
		}
		if (r == null) {
			return -1;
		}
		// Once both are present, a DELETE on the right wins before times are looked at.
		if (r.getType() == ChangeType.DELETE) {
			return 1;
		}
		// Times fall into 2-second buckets: 10,000 ms and 11,500 ms both give 5, so rt < lt fails
		// and l stays on top.
		long lt = l.getModified().getTime() / 2000;
		long rt = r.getModified().getTime() / 2000;
		if (rt < lt) {
			return 1;
		}
		return -1;
	}
}
