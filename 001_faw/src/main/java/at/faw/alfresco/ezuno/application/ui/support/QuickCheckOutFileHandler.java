/*
 * Reacts to a changed quick-checked-out file on the Swing event thread. It asks the user whether
 * to check the file in or cancel the check-out, then runs the chosen remote operation as a
 * non-blocking background task. change hands the entry to doChange and releases the caller's lock
 * only after the dialogs finish. Each task reports progress through file metrics and republishes
 * the events of the node the remote service returns.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport.CheckInDialogOptions;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport.QuickCheckOutChangedAction;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService.CheckInInfo;
import at.faw.alfresco.ezuno.service.RepositoryService.CheckOutInfo;
import at.faw.alfresco.ezuno.service.RepositoryService.ReferenceNode;
import at.faw.application.Task.BlockingScope;
import at.faw.swing.SwingSupport;

import java.awt.Component;

public class QuickCheckOutFileHandler extends FileStoreFileHandler {

	/**
	 * Runs the work on the event dispatch thread because doChange opens dialogs. The lock is
	 * released in finally, so an exception or an early return still frees it, but only once the
	 * queued runnable has actually run.
	 */
	@Override
	protected void change(final FileEntry entry, final Lock lock) {
		SwingSupport.executeInEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				try {
					doChange(entry);
				} finally {
					lock.unlock();
				}
			}
		});
	}

	protected void doChange(FileEntry entry) {
		// Offline handlers and entries the store does not report as changed end here without any
		// dialog.
		if (isOffline()) {
			return;
		}

		if (!getFileStore().hasChanged(entry.getKey())) {
			return;
		}

		RemoteService remoteService = getRemoteService();

		BaseApplication application = BaseApplication.getInstance();
		// The dialogs get no parent component, so they are not attached to any window.
		Component parentComponent = null;

		QuickCheckOutChangedAction action = CheckOutSupport.showChangedQuickCheckOutDialog(parentComponent, entry.getFileName());
		if (action == QuickCheckOutChangedAction.QUICKCHECKIN) {
			// The store key doubles as the remote identity, and the element is fetched again
			// before checking in. Elements that are not documents are ignored without a message.
			Identity identity = Identity.create(entry.getKey());
			ElementReference element = remoteService.getElementById(identity, true);
			if (element instanceof DocumentReference) {
				DocumentReference document = (DocumentReference) element;

				CheckInInfo info = createCheckInInfo(document);
				// A null info means the check-in dialog was dismissed, so no task is started.
				if (info != null) {
					application.executeTask(new QuickCheckinTask(info, document), BlockingScope.NONE, null);
				}
			}
		} else if (action == QuickCheckOutChangedAction.CANCELCHECKOUT) {
			Identity identity = Identity.create(entry.getKey());
			ElementReference element = remoteService.getElementById(identity, true);
			if (element instanceof DocumentReference) {
				DocumentReference document = (DocumentReference) element;

				boolean execute = true;
				// Confirmation is asked only when the document is both still checked out and
				// changed, since cancelling would drop those changes. In every other case the
				// cancel runs straight away.
				CheckOutInfo info = remoteService.quickCheckInfo(document);
				if (info.isCheckedOut() && info.isChanged()) {
					execute = CheckOutSupport.showCancelQuickCheckOutDialog(parentComponent, document);
				}

				if (execute) {
					application.executeTask(new CancelCheckoutTask(document), BlockingScope.NONE, null);
				}
			}
		}
	}

	/**
	 * Opens the check-in dialog with default options and no parent; subclasses can override this
	 * to obtain the info another way. A null return makes doChange abort the check-in.
	 */
	protected CheckInInfo createCheckInInfo(WorkingReference... references) {
		return CheckOutSupport.showCheckInDialog(null, new CheckInDialogOptions(), references);
	}

	protected class QuickCheckinTask extends FileMetricsProgressTask<Void> {

		private DocumentReference reference;
		private CheckInInfo info;

		public QuickCheckinTask(CheckInInfo info, DocumentReference reference) {
			this.info = info;
			this.reference = reference;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Metrics are set before the null check, so the progress display is prepared first. A
			// null reference skips the remote call, and the task returns null.
			setMetrics(FileMetrics.getMetrics(reference));

			if (reference != null) {
				setMessage(reference.getName());
				ReferenceNode document = QuickCheckOutFileHandler.this.getRemoteService().quickCheckIn(reference, info, this);
				if (document != null) {
					// The events of the node returned by the check-in are republished with the
					// handler as their source; a null node publishes nothing.
					document.getEvents(QuickCheckOutFileHandler.this).forEach(e -> QuickCheckOutFileHandler.this.publishEvent(e));
				}
			}

			return null;
		}
	}

	/**
	 * Follows the same flow as QuickCheckinTask, but the remote call cancels the check-out instead
	 * of checking in.
	 */
	protected class CancelCheckoutTask extends FileMetricsProgressTask<Void> {

		private DocumentReference reference;

		public CancelCheckoutTask(DocumentReference reference) {
			this.reference = reference;
		}

		@Override
		protected Void doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(reference));

			if (reference != null) {
				setMessage(reference.getName());
				ReferenceNode document = QuickCheckOutFileHandler.this.getRemoteService().cancelCheckOut(reference, this);
				if (document != null) {
					document.getEvents(QuickCheckOutFileHandler.this).forEach(e -> QuickCheckOutFileHandler.this.publishEvent(e));
				}
			}

			return null;
		}
	}
}
