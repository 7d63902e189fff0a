/*
 * Syncs quick-edit files by starting one background sync task per store key and dropping the key
 * when that task finishes. Modifications found by a task are published as element events. An
 * application shutdown lifecycle event clears the file store.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.application.Task.BlockingScope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class QuickEditFileHandler extends FileStoreFileHandler implements ApplicationListener<ApplicationEvent> {

	/**
	 * Tracks pending tasks by store key; an entry exists from scheduling until finished removes
	 * it.
	 */
	private Map<String, QuickEditSyncTaskImpl> tasks = new ConcurrentHashMap<String, QuickEditSyncTaskImpl>();

	/**
	 * Synchronized so that two changes for one key cannot both pass the check and start duplicate
	 * tasks. A change that arrives while a task for that key is pending is ignored, since that
	 * task reads the file only when it uploads. The lock is freed at once, not when the sync ends.
	 */
	@Override
	protected synchronized void change(final FileEntry entry, final Lock lock) {
		try {
			if (!tasks.containsKey(entry.getKey())) {
				// The task waits until the file has been untouched for 3000 ms, and it gives up
				// 60000 ms after it was created.
				QuickEditSyncTaskImpl task = new QuickEditSyncTaskImpl(entry, TimeUnit.SECONDS.toMillis(3),
						TimeUnit.SECONDS.toMillis(60));
				tasks.put(entry.getKey(), task);
				BaseApplication application = BaseApplication.getInstance();
				application.executeTask(task, BlockingScope.NONE, null);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof LifecycleEvent) {
			LifecycleEvent.Lifecycle lifecycle = ((LifecycleEvent) event).getLifecycle();

			// Only the SHUTDOWN lifecycle is handled; every other event is ignored.
			if (lifecycle == LifecycleEvent.Lifecycle.SHUTDOWN) {
				getFileStore().clear();
			}
		}
	}

	protected class QuickEditSyncTaskImpl extends QuickEditSyncTask {

		public QuickEditSyncTaskImpl(FileEntry fileEntry, long delay, long timeout) {
			super(QuickEditFileHandler.this.getRemoteService(), QuickEditFileHandler.this.getFileStore(), fileEntry, delay, timeout);
		}

		@Override
		protected void modified(ElementReference reference, Modification modification) {
			ElementReferenceModifiedEvent event = new ElementReferenceModifiedEvent(QuickEditFileHandler.this, modification, reference);
			QuickEditFileHandler.this.publishEvent(event);
		}

		@Override
		protected void finished() {
			// Removing the key lets the next change to this file start a fresh task.
			tasks.remove(getFileEntry().getKey());
		}
	}
}
