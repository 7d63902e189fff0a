/*
 * Shows the local files of checked-out documents and offers Swing actions to open, edit or reveal
 * the remote document, make a desktop link, cancel the checkout or check the files in. A file
 * entry's key is the identity used to fetch its working reference from the remote service, and
 * each enablement predicate first checks that the service is online. Cancelling runs entry by
 * entry on the calling thread, publishes the events of each returned node and refreshes the list
 * at the end. Check-in takes its info from a dialog and hands the work to a background task that
 * publishes events and refreshes when finished. Key bindings, the context menu and the toolbar all
 * look up these actions by name.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitorAdapter;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.swing.XPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Quick checked out dashboard component.
 *
 */
public class QuickCheckoutDashboardComponent extends FileStoreDashboardComponent implements ApplicationEventPublisherAware {

	/**
	 * Used for the online check, for reference lookups and for every checkout operation; the
	 * required setter must run before any action or predicate, since none of them checks for null.
	 */
	private RemoteService remoteService;

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	/**
	 * Every enablement predicate below asks this first, so all remote actions are disabled while
	 * offline.
	 */
	protected boolean isOnline() {
		return remoteService.isOnline();
	}

	protected boolean isOffline() {
		return !isOnline();
	}

	@Override
	@Action(enabledProperty = "refreshEnabled")
	public void refresh() {
		super.refresh();
	}

	@Override
	@Action(enabledProperty = "deleteEnabled")
	public void delete() {
		super.delete();
	}

	@Override
	@Action(enabledProperty = "openEnabled")
	public void open() {
		super.open();
	}

	/**
	 * Entries whose lookup yields null are dropped, so the array can be shorter than the
	 * selection; for example, three selected entries with one unresolved give two references. A
	 * lookup exception propagates to the caller.
	 */
	protected WorkingReference[] getSelectedReferences() {
		List<WorkingReference> references = new ArrayList<>();
		for (FileEntry entry : getSelectedEntries()) {
			WorkingReference reference = getReference(entry);
			if (reference != null) {
				references.add(reference);
			}
		}
		return references.toArray(new WorkingReference[references.size()]);
	}

	protected WorkingReference getSelectedReference() {
		FileEntry entry = getSelectedEntry();
		return getReference(entry);
	}

	/**
	 * A null entry returns null without contacting the remote service; otherwise the entry key
	 * becomes the identity to look up, and the result is cast to WorkingReference.
	 */
	protected WorkingReference getReference(FileEntry entry) {
		if (entry == null) {
			return null;
		}
		return (WorkingReference) remoteService.getElementById(Identity.create(entry.getKey()), true);
	}

	/**
	 * Opens the repository explorer page on the selected reference and does nothing when none
	 * resolves.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "showInExplorerEnabled")
	public void showInExplorer() {
		ElementReference reference = getSelectedReference();
		if (reference != null) {
			getWindow().showPage("repositoryExplorerPage", reference);
		}
	}

	/**
	 * Requires being online, exactly one selected row and a non-null selected entry; editRemote,
	 * openRemote and createLink use the same three checks.
	 */
	public boolean isShowInExplorerEnabled() {
		if (isOffline()) {
			return false;
		}
		if (!isSingleSelection()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "editRemoteEnabled")
	public void editRemote() {
		ElementReference reference = getSelectedReference();
		if (reference == null) {
			return;
		}
		// Only document references can be edited; any other reference type is ignored.
		if (reference instanceof DocumentReference) {
			editRemote((DocumentReference) reference);
		}
	}

	public boolean isEditRemoteEnabled() {
		if (isOffline()) {
			return false;
		}
		if (!isSingleSelection()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		return true;
	}

	protected void editRemote(DocumentReference reference) {
		remoteService.edit(reference, null);
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openRemoteEnabled")
	public void openRemote() {
		ElementReference reference = getSelectedReference();
		// The reference goes to the service without a null check; the enablement predicate only
		// guarantees a selected entry.
		remoteService.open(reference, null);
	}

	public boolean isOpenRemoteEnabled() {
		if (isOffline()) {
			return false;
		}
		if (!isSingleSelection()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "createLinkEnabled")
	public void createLink() {
		FileEntry entry = getSelectedEntry();
		if (entry != null) {
			// The file store maps the entry key to the local file, and the desktop link is named
			// after the entry title.
			File target = getFileStore().getFile(entry.getKey());
			if (target != null) {
				getDesktopService().createLink(getRootComponent(), target, entry.getTitle());
			}
		}
	}

	public boolean isCreateLinkEnabled() {
		if (isOffline()) {
			return false;
		}
		if (!isSingleSelection()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "cancelCheckOutEnabled")
	public void cancelCheckOut() {
		try {
			FileEntry[] entries = getSelectedEntries();
			if (ArrayUtils.isEmpty(entries)) {
				return;
			}
			// Entries are processed one after another, so a confirmation dialog can appear once
			// per changed entry.
			for (FileEntry entry : entries) {
				RepositoryService.ReferenceNode node = doCancelCheckOut(entry);
				if (node != null) {
					node.getEvents(this).forEach(e -> publishEvent(e));
				}
			}
		} finally {
			// Refreshing in finally keeps the list current even if a cancel throws part way
			// through the selection.
			refresh();
		}
	}

	/**
	 * Returns the node whose events describe the change, or null when there is nothing to publish:
	 * remote object missing, reference unresolved, document already checked in, or the user
	 * declined the dialog.
	 */
	protected RepositoryService.ReferenceNode doCancelCheckOut(FileEntry entry) {
		WorkingReference reference = null;
		try {
			reference = getReference(entry);
		} catch (CmisObjectNotFoundException e) {
			// remote document not found, just remove local copy
			delete();
			return null;
		}
		if (reference == null) {
			return null;
		}
		// A reference that is neither checked out nor a private working copy counts as already
		// checked in, so only the local copy is removed.
		if (!(reference.isCheckedOut() || reference.isPrivateWorkingCopy())) {
			// is already checked in
			delete();
			return null;
		}
		RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
		// Confirmation is asked only when the remote info reports both checked out and changed; an
		// unchanged copy is cancelled without a prompt.
		if (info.isCheckedOut() && info.isChanged()) {
			if (!CheckOutSupport.showCancelQuickCheckOutDialog(getRootComponent(), reference)) {
				return null;
			}
		}
		return remoteService.cancelCheckOut(reference, ProgressMonitorAdapter.NO_PROGRESS);
	}

	/**
	 * Unlike the single-item predicates, this one does not require a single selection, so several
	 * entries can be cancelled at once.
	 */
	public boolean isCancelCheckOutEnabled() {
		if (isOffline()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		return true;
	}

	/**
	 * Enablement uses the cancelCheckOutEnabled property. Returns a task for the selected
	 * references, or null when none resolve or the check-in dialog yields no info.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "cancelCheckOutEnabled")
	public QuickCheckinTask quickCheckIn() {
		WorkingReference[] references = getSelectedReferences();
		if (ArrayUtils.isEmpty(references)) {
			return null;
		}

		// gather check-in info
		RepositoryService.CheckInInfo info = getCheckInInfo(references);
		if (info == null) {
			return null;
		}
		return new QuickCheckinTask(info, references);
	}

	protected RepositoryService.CheckInInfo getCheckInInfo(WorkingReference[] references) {
		// A fresh default options object is passed on each call.
		return CheckOutSupport.showCheckInDialog(getRootComponent(), new CheckOutSupport.CheckInDialogOptions(), references);
	}

	/**
	 * Checks in each reference in the background with file-metrics progress, then refreshes the
	 * dashboard.
	 */
	protected class QuickCheckinTask extends FileMetricsProgressTask<Void> {

		private WorkingReference[] references;
		private RepositoryService.CheckInInfo info;

		public QuickCheckinTask(RepositoryService.CheckInInfo info, WorkingReference... references) {
			this.info = info;
			this.references = references;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Metrics for all references are set before the loop, so progress covers the whole
			// batch.
			setMetrics(FileMetrics.getMetrics(references));
			for (WorkingReference reference : references) {
				if (reference != null) {
					setMessage(reference.getName());
					// The task itself is passed as the progress monitor for each check-in.
					RepositoryService.ReferenceNode node = remoteService.quickCheckIn(reference, info, this);
					if (node != null) {
						// Each event is wrapped in a runnable handed to publish, rather than being
						// published directly from the background method.
						node.getEvents(QuickCheckoutDashboardComponent.this).forEach(e -> publish(() -> QuickCheckoutDashboardComponent.this.publishEvent(e)));
					}
				}
			}
			return null;
		}

		@Override
		protected void finished() {
			// Runs after the task ends so the list reflects the entries that were checked in.
			QuickCheckoutDashboardComponent.this.refresh();
		}

	}

	/**
	 * True when online and at least one entry is selected.
	 */
	public boolean isQuickCheckInEnabled() {
		if (isOffline()) {
			return false;
		}
		FileEntry[] entries = getSelectedEntries();
		if (ArrayUtils.isEmpty(entries)) {
			return false;
		}
		return true;
	}

	// handle key strokes

	@Override
	protected void addActionKeyStrokes(InputMap inputMap) {
		// DELETE and ESCAPE are both bound to cancelCheckOut.
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open");
		inputMap.put(KeyStroke.getKeyStroke("DELETE"), "cancelCheckOut");
		inputMap.put(KeyStroke.getKeyStroke("F2"), "showInExplorer");
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");
		inputMap.put(KeyStroke.getKeyStroke("F7"), "quickCheckIn");
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "cancelCheckOut");
	}

	// context menu

	@Override
	protected JPopupMenu createContextMenu() {
		// Groups the actions into local open, remote open/edit, explorer, checkout handling and
		// link, divided by separators.
		ActionMap actionMap = getActionMap();
		JPopupMenu menu = new XPopupMenu();
		menu.add(actionMap.get("open"));
		menu.add(actionMap.get("openWith"));
		menu.addSeparator();
		menu.add(actionMap.get("openRemote"));
		menu.add(actionMap.get("editRemote"));
		menu.addSeparator();
		menu.add(actionMap.get("showInExplorer"));
		menu.addSeparator();
		menu.add(actionMap.get("cancelCheckOut"));
		menu.add(actionMap.get("quickCheckIn"));
		menu.addSeparator();
		menu.add(actionMap.get("createLink"));
		return menu;
	}

	// header tool bar

	@Override
	protected JToolBar createHeaderToolBar() {
		// Mirrors the context menu grouping but begins with refresh and omits the local open
		// actions.
		ActionMap actionMap = getActionMap();
		JToolBar toolBar = ComponentFactory.getInstance().createToolBar();
		toolBar.add(actionMap.get("refresh"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("openRemote"));
		toolBar.add(actionMap.get("editRemote"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("showInExplorer"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("cancelCheckOut"));
		toolBar.add(actionMap.get("quickCheckIn"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("createLink"));
		return toolBar;
	}
}
