/*
 * Reacts to change notifications from a watching file store: it drops directories, files the store
 * cannot resolve and change types other than create, modify and unlock, and passes each remaining
 * entry to the subclass's change method. Files still locked by another process can be parked in a
 * map, which a daemon timer polls and replays as unlock changes once the lock is gone. A busy flag
 * lets only one change run at a time; once change is reached the flag stays set and the subclass
 * must release it. afterPropertiesSet has to run before destroy, which cancels the timer it
 * creates.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.common.store.FileChange;
import at.faw.alfresco.ezuno.common.store.FileChangeListener;
import at.faw.alfresco.ezuno.common.store.FileChangeType;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.store.WatchingFileStore;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public abstract class FileStoreFileHandler
	implements InitializingBean, DisposableBean, ApplicationEventPublisherAware, EventSource
{
	private static final Logger logger = LoggerFactory.getLogger(FileStoreFileHandler.class);

	private WatchingFileStore fileStore;

	private RemoteService remoteService;

	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Entries whose files were still locked, keyed by store key so a file is queued at most once;
	 * guarded by this handler's monitor, which both handle and the timer task hold.
	 */
	private Map<String, FileEntry> lockedEntries;

	private Timer lockedEntriesTimer;

	/**
	 * Off by default; while false, every change is ignored.
	 */
	private boolean handleFileChangeEnabled;

	/**
	 * Off by default; while false, changed files are processed even if they cannot yet be
	 * modified.
	 */
	private boolean lockedFileQueueingEnabled;

	private Lock lock = new Lock();

	protected FileStoreFileHandler(){
		lockedEntries = new HashMap<String, FileEntry>();
	}

	protected Lock getLock(){
		return lock;
	}

	public void setLockedFileQueueingEnabled(boolean lockedFileQueueingEnabled) {
		this.lockedFileQueueingEnabled = lockedFileQueueingEnabled;
	}

	protected boolean isLockedFileQueueingEnabled() {
		return lockedFileQueueingEnabled;
	}

	public void setHandleFileChangeEnabled(boolean handleFileChangeEnabled) {
		this.handleFileChangeEnabled = handleFileChangeEnabled;
	}

	protected boolean isHandleFileChangeEnabled() {
		return handleFileChangeEnabled;
	}

	@Required
	public void setFileStore(WatchingFileStore fileStore) {
		this.fileStore = fileStore;
	}

	protected WatchingFileStore getFileStore() {
		return fileStore;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The timer starts whether or not a store is set; the listener sends every store change
		// into handle.
		this.lockedEntriesTimer = createUnlockTimerTask();
		if (fileStore != null){
			fileStore.addFileChangeListener(new FileChangeListener(){
				public void fileChanged(FileChange change) {
					handle(change);
				}
			});
		}
	}

	@Override
	public void destroy() throws Exception {
		lockedEntriesTimer.cancel();
	}

	protected boolean isOffline(){
		return remoteService.isOffline();
	}

	/**
	 * A change that arrives while an earlier one still holds the lock is dropped, not queued. If
	 * doHandle reports that change was called, the lock stays held for the subclass to release;
	 * otherwise, or if doHandle throws, it is released here.
	 */
	protected synchronized void handle(FileChange change){
		if (!isHandleFileChangeEnabled()){
			return;
		}
		if (getLock().lock()){
			boolean unlock = true;
			try{
				unlock = !doHandle(change);
			}finally {
				if(unlock){
					getLock().unlock();
				}
			}
		}else {
			String message = "A previous change is handled, skipping this change";
			logger.debug(message);
		}
	}

	protected synchronized boolean doHandle(FileChange change){
		FileEntry entry = change.getEntry();
		File file = fileStore.getFile(entry.getKey());
		if (file == null){
			return false;
		}
		if (file.isDirectory()){
			return false; //skip
		}
		// An unlock change, such as one replayed by the timer, goes ahead only if the file can be
		// modified right away.
		if (change.getType() == FileChangeType.UNLOCK){
			//if unlocked check modifiable
			if (!FileSupport.canModify(file, 0)){
				return false;
			}
		}else if (change.getType() == FileChangeType.MODIFY || change.getType() == FileChangeType.CREATE){
			// A changed file that cannot be modified while queueing is on is never processed now;
			// it is queued only if still locked, otherwise the change is dropped. Any other create
			// or modify falls through to processing.
			if (fileStore.hasChanged(entry.getKey()) &&
				isLockedFileQueueingEnabled() && (!FileSupport.canModify(file, 1000))){
				if (FileSupport.isLocked(file)){
					//if locked keep it in the locked-cache
					addLockedEntry(entry);
				}
				return false;
			}
		}else {
			//skip all other changes
			return false;
		}
		// Removing the queued entry stops the timer from replaying it; change then owns the lock.
		removeLockedEntry(entry);
		change(entry, lock);
		return true;
	}

	protected void addLockedEntry(FileEntry entry){
		lockedEntries.put(entry.getKey(), entry);
	}

	protected void removeLockedEntry(FileEntry entry){
		lockedEntries.remove(entry.getKey());
	}

	protected Timer createUnlockTimerTask(){
		// A daemon timer, so it does not keep the JVM alive; it first runs 2.5 seconds after
		// creation and then every 2.5 seconds.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				// Holding the handler's monitor keeps the map consistent with doHandle, and the
				// nested handle call re-enters the same monitor.
				synchronized (FileStoreFileHandler.this) {
				Iterator<FileEntry> iter = lockedEntries.values().iterator();
				while (iter.hasNext()){
					FileEntry entry = iter.next();
					File file = fileStore.getFile(entry.getKey());
					if (file == null || !file.exists()){
						// Entries whose file is gone are dropped with no change reported.
						iter.remove();
						continue;
					}
					if (FileSupport.isLocked(file)){
						continue;
					}
					// Removed before handle runs, so doHandle's removeLockedEntry finds nothing
					// left to remove.
					iter.remove();
					FileChange change = new FileChange(entry, FileChangeType.UNLOCK);
					// If another change holds the lock, this replay is skipped and the entry is
					// not queued again.
					handle(change);
				}
				}
			}
		}, 2500, 2500);
		return timer;
	}

	/**
	 * Called with the lock held; the implementation must call unlock when done, or every later
	 * change is skipped.
	 */
	protected abstract void change(FileEntry entry, Lock lock);

	protected void publishEvent(ApplicationEvent event){
		applicationEventPublisher.publishEvent(event);
	}

	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * A plain busy flag: lock returns true and marks it busy only when it is free, and since no
	 * owner is kept, any holder of the object can unlock it.
	 */
	protected static class Lock {

		private boolean locked = false;

		public void unlock(){
			locked = false;
		}

		public boolean lock(){
			if (locked){
				return false;
			}
			locked = true;
			return locked;
		}

	}
}
