/*
 * Uploads a quick-edited local file to its repository document once editing appears to have
 * stopped. doInBackground polls until the file has gone unmodified for the delay, then fetches the
 * document, refuses checked-out ones and updates its content. succeeded refreshes the store entry
 * and reports the change. Subclasses receive modifications through modified, and outcomes are
 * shown as tray messages.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.store.FileStore;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.ResourceMap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.activation.FileDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QuickEditSyncTask extends FileMetricsProgressTask<ElementReference> {

	private static final Logger logger = LoggerFactory.getLogger(QuickEditSyncTask.class);

	private FileEntry fileEntry;
	private long delay;
	private long timeout;
	/**
	 * Holds the creation time in milliseconds; the timeout counts from here, not from when the
	 * task starts running.
	 */
	private long scheduled;
	private FileStore fileStore;
	private RemoteService remoteService;

	public QuickEditSyncTask(RemoteService remoteService, FileStore fileStore, FileEntry fileEntry, long delay, long timeout) {
		this.remoteService = remoteService;
		this.fileStore = fileStore;
		this.fileEntry = fileEntry;
		this.delay = delay;
		this.timeout = timeout;
		scheduled = System.currentTimeMillis();
	}

	protected FileEntry getFileEntry() {
		return fileEntry;
	}

	protected FileStore getFileStore() {
		return fileStore;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	protected boolean isOffline() {
		return getRemoteService().isOffline();
	}

	/**
	 * The file is ready once its last modification lies more than delay in the past. For example,
	 * with delay 3000, a file written at t=10000 becomes ready only after 13000, so each further
	 * save pushes readiness back. Being offline or having no file keeps the task not ready until
	 * the timeout.
	 */
	protected boolean isReady() {
		if (isOffline())
			return false;

		FileEntry fileEntry = getFileEntry();
		File file = getFileStore().getFile(fileEntry.getKey());
		if (file != null && file.lastModified() + delay < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	protected boolean isTimedOut() {
		// With a timeout of 60000 and creation at t=0, the task counts as timed out from t=60001
		// on.
		return System.currentTimeMillis() - scheduled > timeout;
	}

	@Override
	protected ElementReference doInBackground() throws Exception {
		FileEntry fileEntry = getFileEntry();
		ResourceMap resourceMap = getResourceMap();
		setMessage(resourceMap.getString("message.validating", fileEntry.getFileName()));

		// Readiness is checked before each sleep, so an already quiet file uploads without
		// waiting. The timeout is checked only after sleeping, in steps of delay.
		while (!isReady()) {
			TimeUnit.MILLISECONDS.sleep(delay);

			if (isTimedOut()) {
				// On timeout the task cancels itself and returns null without uploading.
				cancel(true);

				return null;
			}
		}

		RemoteService remoteService = getRemoteService();
		// If the service went offline after the wait, the task ends with a null result, which
		// succeeded ignores.
		if (remoteService.isOnline()) {
			File file = getFileStore().getFile(fileEntry.getKey());
			if (file != null) {
				setMetrics(FileMetrics.getMetrics(file));

				Identity identity = Identity.create(fileEntry.getKey());
				// The store key is used as the remote identity, and the fetched element is cast to
				// a document.
				DocumentReference reference = (DocumentReference) remoteService.getElementById(identity, true);

				if (reference != null && !isCancelled()) {
					// The document is reported with UNDEFINED before the upload, so subclasses
					// learn of it even if the check-out check below throws.
					modified(reference, Modification.UNDEFINED);

					setMessage(resourceMap.getString("message.syncing", reference.getName()));

					if (CheckOutSupport.isCheckedOut(reference)) {
						// Throwing ends the task here, so a checked-out document is never
						// overwritten by the upload.
						throw new ApplicationException("Quick-Edit is not allowed if the document is checked out");
					}

					// The local file is sent as a data source, and the returned element becomes
					// the task result.
					return remoteService.updateDocument(reference, new FileDataSource(file), this);
				}
			}
		}

		return null;
	}

	@Override
	protected void failed(Throwable cause) {
		ResourceMap resourceMap = getResourceMap();
		// Uses the entry's file name, because the document may never have been fetched when the
		// failure happened.
		String caption = resourceMap.getString("failed.caption", fileEntry.getFileName());
		String text = resourceMap.getString("failed.text", fileEntry.getFileName());
		logger.error(text, cause);
		BaseApplication.getInstance().getTray().showMessage(caption, text, LogLevel.ERROR);
	}

	@Override
	protected void succeeded(ElementReference result) {
		// A null result, from being offline, timing out, or a missing file or document, produces
		// no update and no message.
		if (result != null) {
			// Updates the store entry for the key, then reports a CONTENT modification for the
			// returned element.
			getFileStore().update(fileEntry.getKey());
			modified(result, Modification.CONTENT);

			ResourceMap resourceMap = getResourceMap();
			String caption = resourceMap.getString("success.caption", result.getName());
			String text = resourceMap.getString("success.text", result.getName());
			BaseApplication.getInstance().getTray().showMessage(caption, text, LogLevel.INFO);
		}
	}

	/**
	 * Called with UNDEFINED before an upload and again with CONTENT after a successful one.
	 */
	protected abstract void modified(ElementReference reference, Modification modification);
}
