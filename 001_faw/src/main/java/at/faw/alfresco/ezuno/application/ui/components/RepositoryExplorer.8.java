package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.dnd.ElementReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.TreePathReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.MarkingComparator;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XPopupMenuButton;
import at.faw.swing.XTreeTable;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Objects;
import javax.swing.ActionMap;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:MaximumInheritanceDepth" )
public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);
	private RemoteService remoteService;
	// Tree
	private XTreeTable tree;

	@SuppressWarnings("WeakerAccess")
	protected class CreatePopupMenu extends XDynamicPopupMenu {
		private static final long serialVersionUID = 1L;

		public CreatePopupMenu() {
			super("");
		}

		/**
		 * The create menu is rebuilt on each load, so its target folder always follows the current
		 * selection.
		 */
		@Override
		protected void load() {
			TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
			addCreateMenuActions(this, path);
		}
	}

	@SuppressWarnings("WeakerAccess")
	protected class MarkingsPopupButton extends XPopupMenuButton {
		private static final long serialVersionUID = 1L;

		public MarkingsPopupButton() {
			super(new XDynamicPopupMenu() {
				private static final long serialVersionUID = 1L;

				// Markings are fetched from the remote service and sorted every time the menu
				// loads.
				@Override
				protected void load() {
					List<Marking> markings = remoteService.getMarkings();
					markings.sort(MarkingComparator.INSTANCE);
					for (Marking marking : markings) {
						add(new MarkingItem(marking));
					}
				}
			});
			ActionSupport.configureButton(this, getResourceMap(), "markings");
			// This clears the label set by configureButton, so the button shows no text.
			setText(null);
		}
	}

	protected class RemoveNodeRunnable implements Runnable {
		protected ElementReference reference;

		/**
		 * The constructors chain from path to node to reference. The reference is taken when the
		 * runnable is built, not when it runs.
		 */
		public RemoveNodeRunnable(TreePath path) {
			this(NodeUtils.getNode(path));
		}

		public RemoveNodeRunnable(Node<?> node) {
			this(NodeUtils.getReference(node));
		}

		public RemoveNodeRunnable(ElementReference reference) {
			this.reference = reference;
		}

		@Override
		public void run() {
			publishLocalEvent(new ElementReferenceEvent(RepositoryExplorer.this,
					ElementReferenceEvent.ElementReferenceEventType.REMOVE, reference));
		}
	}

	protected class ModifyNodeRunnable extends AbstractNodeRunnable {
		protected ElementReference reference;
		private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

		public ModifyNodeRunnable(ElementReference reference) {
			this.reference = reference;
		}

		public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
			this.modification = modification;
			return this;
		}

		/**
		 * This returns the first node handed back by the event publication. It returns null when
		 * the reference is null or nothing comes back.
		 */
		@Override
		protected Node<?> doRun() {
			if (reference != null) {
				return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this,
						modification, reference)).stream().findFirst().orElse(null);
			}
			return null;
		}
	}

	/**
	 * Every clipboard element must pass every check; a single frozen, non-copyable, checked-out or
	 * disabled element disables the whole action. The target folder comes from the selection
	 * target path with true, and virtual folders are never accepted.
	 */
	public boolean isFileToEnabled() {
		if (isOffline()) {
			return false;
		}

		if (!isFilingEnabled()) {
			return false;
		}
		TreePath targetPath = getSelectionTargetPath(true);
		FolderReference targetFolder = NodeUtils.getFolderReference(targetPath);
		if (targetFolder == null) {
			return false;
		}
		if (targetFolder.isVirtual()) {
			return false;
		}

		TreePath[] paths = getPathsFromClipboard();
		ElementReference[] references = NodeUtils.getReferences(paths);
		// This also covers an empty or unreadable clipboard, because getPathsFromClipboard then
		// returns an empty array.
		if (ArrayUtils.isEmpty(references)) {
			return false;
		}

		for (ElementReference reference : references) {
			if (reference.isFrozen() || !reference.isCopyable()) {
				return false;
			}
			if (reference instanceof DocumentReference) {
				if (!isFilingFilesEnabled()) {
					return false;
				}
				DocumentReference documentReference = (DocumentReference) reference;
				// Checked-out documents and private working copies cannot be filed elsewhere.
				if (documentReference.isCheckedOut() || documentReference.isPrivateWorkingCopy()) {
					return false;
				}
			}

			if (!isFilingFoldersEnabled() && reference instanceof FolderReference) {
				return false;
			}

			if (getActionContext().isDisabled("fileTo", reference)) {
				return false;
			}
		}

		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "unfileFromEnabled")
	public void unfileFrom() {
		TreePath path = getSelectionTargetPath(false);

		if (path == null) {
			return;
		}

		TreePath parentPath = path.getParentPath();
		if (parentPath != null) {
			FolderReference parentReference = NodeUtils.getFolderReference(parentPath);
			ElementReference reference = NodeUtils.getReference(path);
			if (parentReference != null && reference != null) {
				// The server removal runs first, so a failing call leaves the node in the tree.
				// The REMOVE event is published only after the call returns.
				remoteService.removeReference(parentReference, reference);
				new RemoveNodeRunnable(path).run();
			}
		}
	}

	/**
	 * This is enabled only when the parent is known not to be the element's primary parent, so
	 * only a secondary filing can be removed. TRUE or any other Condition value disables it.
	 */
	public boolean isUnfileFromEnabled() {
		if (isOffline()) {
			return false;
		}

		if (!isFilingEnabled()) {
			return false;
		}

		if (isMultiSelection()) {
			return false;
		}

		TreePath path = getSelectionTargetPath(false);
		if (path == null) {
			return false;
		}

		TreePath parentPath = path.getParentPath();
		if (parentPath != null) {
			FolderReference parentReference = NodeUtils.getFolderReference(parentPath);
			ElementReference reference = NodeUtils.getReference(path);
			if (parentReference == null || reference == null) {
				return false;
			}
			if (reference.isPrimaryParent(parentReference) != Condition.FALSE) {
				return false;
			}
			if (getActionContext().isDisabled("unfileFrom", reference)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This never returns null. A missing flavor, a null transfer or any exception while reading
	 * all yield an empty array, so callers can test the length directly.
	 */
	protected TreePath[] getPathsFromClipboard() {
		try {
			Clipboard clipboard = ClipboardSupport.getClipboard();
			if (clipboard.isDataFlavorAvailable(TreePathReferenceTransfer.flavor)) {
				TreePathReferenceTransfer transfer = (TreePathReferenceTransfer)
						ClipboardSupport.getClipboard().getData(TreePathReferenceTransfer.flavor);
				if (transfer != null) {
					return transfer.getPaths();
				}
			}
		} catch (Exception e) {
			logger.error("Error getting paths from clipboard", e);
		}
		return new TreePath[]{};
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "copyEnabled")
	public void copy() {
		// Swing's shared transfer actions take the component from the event source. Passing the
		// tree makes its TransferHandler perform the copy, and cut and paste work the same way.
		javax.swing.Action action = TransferHandler.getCopyAction();
		action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
	}

	public boolean isCopyEnabled() {
		if (isOffline()) {
			return false;
		}
		// An empty selection passes this loop untouched. The isNotEmpty check below is what
		// disables the action in that case.
		TreePath[] paths = getSelectionTargetPaths();
		for (TreePath path : paths) {
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null || !reference.isCopyable()) {
				return false;
			}
			if (getActionContext().isDisabled("copy", reference)) {
				return false;
			}
		}
		return ArrayUtils.isNotEmpty(paths);
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "cutEnabled")
	public void cut() {
		javax.swing.Action action = TransferHandler.getCutAction();
		action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
	}

	public boolean isCutEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath[] paths = getSelectionTargetPaths();
		for (TreePath path : paths) {
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null || reference.isFrozen() || !reference.isMovable() || !reference.isDeletable()) {
				return false;
			}
			// A cut is refused from a location that is known not to be the primary parent. An
			// unknown Condition does not block it.
			if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
				return false;
			}
			if (getActionContext().isDisabled("cut", reference)) {
				return false;
			}
		}
		return ArrayUtils.isNotEmpty(paths);
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "pasteEnabled")
	public void paste() {
		javax.swing.Action action = TransferHandler.getPasteAction();
		action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
	}

	public boolean isPasteEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath path = getSelectionTargetPath(true);
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return false;
		}
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		// Any one of three clipboard contents is enough: tree paths, an operating-system file list
		// or element references.
		if (!ClipboardSupport.isSupported(TreePathReferenceTransfer.flavor)
				&& !ClipboardSupport.isSupported(DataFlavor.javaFileListFlavor)
				&& !ClipboardSupport.isSupported(ElementReferenceTransfer.flavor)) {
			return false;
		}
		if (getActionContext().isDisabled("paste", reference)) {
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "mergeEnabled")
	public ApplicationTask<DocumentReference, Void> merge() {
		// The same checks as isMergeEnabled are run again because the clipboard or selection may
		// have changed since enablement was computed. Each failed check returns null and starts no
		// task.
		TreePath targetPath = getSelectionTargetPath(false);
		TreePath[] paths = getPathsFromClipboard();
		if (paths.length == 1) {
			final TreePath sourcePath = paths[0];
			final DocumentReference source = NodeUtils.getDocumentReference(sourcePath);
			if (source == null) {
				return null;
			}
			final DocumentReference target = NodeUtils.getDocumentReference(targetPath);
			if (target == null) {
				return null;
			}
			if (!Objects.equals(target.getType(), source.getType())) {
				return null;
			}

			// The check-in dialog is shown with renaming switched off and major versioning
			// preselected.
			CheckOutSupport.CheckInDialogOptions options = new CheckOutSupport.CheckInDialogOptions();
			options.setRenameEnabled(false);
			options.setRename(false);
			options.setVersioning(CheckOutSupport.Versioning.MAJOR);
			RepositoryService.CheckInInfo info = confirmCheckIn(getRootComponent(), options, target);
			// When confirmCheckIn yields no info, no merge task is created.
			if (info == null) {
				return null;
			}

			return new ApplicationTask<DocumentReference, Void>() {
				@Override
				protected DocumentReference doInBackground() throws Exception {
					DocumentReference reference = remoteService.mergeDocument(source,
							target, info, ProgressMonitor.NO_PROGRESS);

					// delete source document
					new DeleteTask(sourcePath).run();

					return reference;
				}

				@Override
				protected void succeeded(DocumentReference target) {
					new ModifyNodeRunnable(target).modification(ElementReferenceModifiedEvent.Modification.CONTENT).run();
				}
			};
		}
		return null;
	}

	/**
	 * This requires exactly one document on the clipboard, of the same type as the updatable
	 * target document. Objects.equals treats two null types as equal.
	 */
	public boolean isMergeEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath targetPath = getSelectionTargetPath(false);
		DocumentReference target = NodeUtils.getDocumentReference(targetPath);
		if (target == null) {
			return false;
		}
		if (!target.isUpdatable()) {
			return false;
		}

		TreePath[] paths = getPathsFromClipboard();
		if (paths.length != 1) {
			return false;
		}

		TreePath sourcePath = paths[0];
		DocumentReference source = NodeUtils.getDocumentReference(sourcePath);
		if (source == null) {
			return false;
		}
		if (!Objects.equals(target.getType(), source.getType())) {
			return false;
		}

		if (getActionContext().isDisabled("merge", target)) {
			return false;
		}

		return true;
	}

	/**
	 * Toolbar order follows the order of the calls here. Each action is added only if the action
	 * context reports it visible, and placeholders mark named slots after their groups.
	 */
	@SuppressWarnings("squid:S3776" )
	protected void fillLocalToolBar(JToolBar toolBar) {
		javax.swing.Action action;
		ActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();
		SwingActionRegistryContext<?> actionContext = getActionContext();

		action = actionMap.get("locate");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("setFolderAsRoot");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("flagAsFavorite");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "navigate");

		action = actionMap.get("print");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "open");

		toolBar.addSeparator();

		// The markings and create buttons are added unconditionally, unlike the actions around
		// them.
		toolBar.add(new MarkingsPopupButton());

		toolBar.addSeparator();

		action = actionMap.get("saveAs");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("copy");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("cut");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("paste");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("merge");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "copy");

		toolBar.addSeparator();

		CreatePopupMenu createPopupMenu = new CreatePopupMenu();
		XPopupMenuButton createButton = new XPopupMenuButton(createPopupMenu);
		// The resource text serves as both the button name and its tooltip.
		createButton.setName(resourceMap.getString("create.Action.text"));
		createButton.setToolTipText(createButton.getName());
		createButton.setIcon(resourceMap.getIcon("create.Action.icon"));
		toolBar.add(createButton);

		action = actionMap.get("delete");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "modify");

		toolBar.addSeparator();

		action = actionMap.get("edit");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("preview");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("previewInViewer");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		if (isQuickEditingEnabled()) {
			action = actionMap.get("quickEdit");
			if (actionContext.isActionVisible(action)) {
				toolBar.add(action);
			}
		}
		if (isQuickCheckOutInEnabled()) {
			action = actionMap.get("quickCheckOut");
			if (actionContext.isActionVisible(action)) {
				toolBar.add(action);
			}
			action = actionMap.get("quickCheckIn");
			if (actionContext.isActionVisible(action)) {
				toolBar.add(action);
			}
		}

		action = actionMap.get("checkOut");
		if (actionContext.isActionVisible(action)) {
			// The separator sits inside the check, so no separator appears when checkOut is
			// hidden. The same holds for download.
			toolBar.addSeparator();
			toolBar.add(action);
		}

		action = actionMap.get("checkIn");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("cancelCheckOut");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "checkout");

		action = actionMap.get("download");
		if (actionContext.isActionVisible(action)) {
			toolBar.addSeparator();
			toolBar.add(action);
		}

		action = actionMap.get("upload");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "download");

		// The filing actions and their separator appear only when filing is enabled. The "filing"
		// placeholder is added either way.
		if (isFilingEnabled()) {
			toolBar.addSeparator();
			action = actionMap.get("fileTo");
			if (actionContext.isActionVisible(action)) {
				toolBar.add(action);
			}
			action = actionMap.get("unfileFrom");
			if (actionContext.isActionVisible(action)) {
				toolBar.add(action);
			}
		}

		ActionSupport.addPlaceholder(toolBar, "filing");

		toolBar.addSeparator();

		action = actionMap.get("showInMap");
		// Map actions need both map support and visibility.
		if (isShowMapEnabled() && actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("editGeoPosition");
		if (isShowMapEnabled() && actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "maps");

		toolBar.addSeparator();

		action = actionMap.get("openRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("editRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "remote");

		action = actionMap.get("startWorkflowRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "workflow");

		action = actionMap.get("editRulesRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("editPermissionsRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "permission");

		toolBar.addSeparator();

		action = actionMap.get("sendMailStamp");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		action = actionMap.get("sendMailAttachment");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}

		ActionSupport.addPlaceholder(toolBar, "mail");
	}
}
