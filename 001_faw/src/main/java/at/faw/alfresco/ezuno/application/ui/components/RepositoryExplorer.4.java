package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.tasks.UpdatePropertiesTask;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.dialogs.SearchElementDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.TemplateSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateScope;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	private RemoteService remoteService;
	private DesktopService desktopService;
	private ElementReferenceLabelProvider labelProvider;
	private boolean reloadTemplates = true;
	
	// ------------------------------------------------------------------------
	
	protected class ModifyNodeRunnable extends AbstractNodeRunnable {
		protected ElementReference reference;
		private ElementReferenceModifiedEvent.Modification modification;

		public ModifyNodeRunnable(ElementReference reference) {
			super();
			// UNDEFINED stays in effect unless modification() is called before run().
			this.modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;
			this.reference = reference;
		}

		/**
		 * Returns this so the kind of change can be set in the same expression that runs it.
		 */
		public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
			this.modification = modification;
			return this;
		}

		@Override
		protected Node<?> doRun() {
			// A null reference publishes nothing, so callers may pass a possibly null result from
			// the remote service.
			if (reference != null) {
				return publishLocalEvent(new ElementReferenceModifiedEvent(
						RepositoryExplorer.this,
						modification, 
						reference)).stream().findFirst().orElse(null);
			} else {
				return null;
			}
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="folderUpAsRootEnabled")
	public void setFolderUpAsRoot() {
		RepositoryTreeNode node = getRootNode();
		if (node != null) {
			FolderReference reference = NodeUtils.getFolderReference(node);
			reference = remoteService.getParent(reference);
			// The root is replaced before the PinFolderEvent is published, so listeners already
			// see the parent as the new root.
			setRoot(reference, null);
			publishEvent(new PinFolderEvent(
					this, 
					reference, 
					true));
		}
	}
	
	public boolean isFolderUpAsRootEnabled() {
		if (isOffline()) {
			return false;
		}
		FolderReference reference = NodeUtils.getFolderReference(getRootNode());
		if (reference == null) {
			return false;
		}
		// A null path does not count as the root, so it leaves the action enabled.
		ObjectPath path = reference.getPath(); 
		if (path != null && path.isRoot()) {
			return false;
		}
		if (getActionContext().isDisabled("setFolderUpAsRoot", reference)) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="changeMimeTypeEnabled")
	public void changeMimeType() {
		final ComponentFactory factory = ComponentFactory.getInstance();
		final ResourceMap resourceMap = getResourceMap();
		
		final MimeTypes mimeTypes = remoteService.getMimeTypes(false);
		final List<MimeTypes.MimeTypeEntry> mimeTypeEntries = mimeTypes.getMimeTypeEntries();
		// Sorts the list returned by getMimeTypes in place, by description, so the combo box shows
		// entries in that order.
		Collections.sort(mimeTypeEntries, MimeTypes.MIMETYPEENTRY_DESCRIPTION_COMPARATOR);

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("p, 2dlu, max(30dlu;pref)"));

		final TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		// Returns silently when the selection is not a document. No dialog is shown.
		if (reference == null) {
			return;
		}
		String proposedMimeType = reference.getMimeType();
		MimeTypes.MimeTypeEntry proposedEntry = mimeTypes.getMimeTypeEntry(proposedMimeType);
		
		final JComboBox<MimeTypes.MimeTypeEntry> mimeTypeComboBox = factory.createComboBox();
		mimeTypeComboBox.setEditable(false);
		AutoCompleteDecorator.decorate(mimeTypeComboBox);
		mimeTypeComboBox.setModel(new DefaultComboBoxModel<MimeTypes.MimeTypeEntry>(new Vector<MimeTypes.MimeTypeEntry>(mimeTypeEntries)));
		// This runs before the listener below is registered, so the extension field is filled once
		// by hand and then kept in sync by the listener.
		mimeTypeComboBox.setSelectedItem(proposedEntry);
		builder.append(resourceMap.getString("changeMimeTypeDialog.mimetype"), mimeTypeComboBox);

		final JTextField extensionTextField = factory.createTextField(false);
		builder.append(resourceMap.getString("changeMimeTypeDialog.extension"), extensionTextField);

		MimeTypes.MimeTypeEntry entry = (MimeTypes.MimeTypeEntry) mimeTypeComboBox.getSelectedItem();
		extensionTextField.setText(entry != null ? entry.getExtension() : null);
		mimeTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MimeTypes.MimeTypeEntry entry = (MimeTypes.MimeTypeEntry) mimeTypeComboBox.getSelectedItem();
				if (entry != null) {
					extensionTextField.setText(entry.getExtension());
				} else {
					extensionTextField.setText(null);
				}
			}
			
		});
		
		String title = resourceMap.getString("changeMimeTypeDialog.title");
		int result = JOptionPane.showConfirmDialog(getRootComponent(), builder.getPanel(), title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			entry = (MimeTypes.MimeTypeEntry) mimeTypeComboBox.getSelectedItem();
			if (entry != null) {
				String extension = entry.getExtension();
				// A blank extension counts as no extension, and then nothing is changed even
				// though the user pressed OK.
				extension = StringUtils.trimToNull(extension);
				if (extension != null) {
					String mimeType = entry.getMimeType();
					reference = remoteService.changeMimeType(reference, extension, mimeType);
					
					// The reference returned by the service, not the original one, is published,
					// so listeners see the new type.
					new ModifyNodeRunnable(reference).run();
				}
			}
		}
	}

	public boolean isChangeMimeTypeEnabled() {
		if (isOffline()) {
			return false;
		}
		// Enabled only for a single selection, because changeMimeType acts on one document.
		if (isMultiSelection()) {
			return false;
		}
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference != null) {
			// only for undefined mime types or ones that differ from the type derived from the name
			String proposedMimeType = MimeTypeSupport.getMIMEType(reference.getName());
			String mimeType = reference.getMimeType();
			if ((MimeTypes.isUndefined(mimeType) || !Objects.equals(proposedMimeType, mimeType))
					&& (getActionContext().isEnabled("changeMimeType", reference))) {
				return true;
			}
		}
		return false;
	}
	
	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="selectTemplatesEnabled")
	public void selectTemplates() {
		TreePath path = getSelectionTargetPath(true);
		Pair<FolderReference, TreePath> ancestor = NodeUtils.getAncestorFolderReference(path);
		if (ancestor == null || ancestor.getLeft() == null) {
			return;
		}
		FolderReference reference = ancestor.getLeft();
		if (!reference.isChildrenCreatable()) {
			return;
		}
		TemplateSelectionDialog dialog = new TemplateSelectionDialog(remoteService, null);
		// Each chosen template becomes its own task in the ancestor folder. Nothing is created if
		// the dialog is not finished.
		ListResult<Template> result = dialog.show(getRootComponent());
		if (result.isFinished()) {
			for (Template template : result.getValue()) {
				createFromTemplate(ancestor.getRight(), template);				
			}
		}
	}

	public boolean isSelectTemplatesEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath path = getSelectionTargetPath(true);
		Pair<FolderReference, TreePath> ancestor = NodeUtils.getAncestorFolderReference(path);
		if (ancestor == null || ancestor.getLeft() == null) {
			return false;
		}
		FolderReference reference = ancestor.getLeft();
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		if (getActionContext().isDisabled("selectTemplates", reference)) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="showTemplatesEnabled")
	public void showMyTemplates() {
		FolderReference target = remoteService.getTemplatesFolder(TemplateScope.PRIVATE);
		if (target != null) {
			setRoot(target, null);
			// Set only when the templates folder exists. If it is missing, the root is left
			// unchanged.
			reloadTemplates = true;
		}
	}
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="showTemplatesEnabled")
	public void showTemplates() {
		FolderReference target = remoteService.getTemplatesFolder(TemplateScope.PUBLIC);
		if (target != null) {
			setRoot(target, null);
			reloadTemplates = true;
		}
	}
	
	public boolean isShowTemplatesEnabled() {
		if (isOffline()) {
			return false;
		}
		if (getActionContext().isDisabled("showTemplates", null)) {
			return false;
		}
		return true;
	}

	public void createFromTemplate(TreePath targetPath, Template template) {
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if (target == null) {
			return;
		}
		if (!target.isChildrenCreatable()) {
			return;
		}
		// A repository template is copied on the server. Only a template without a reference falls
		// back to uploading its local file, and a template with neither is ignored.
		ElementReference reference = template.getReference();
		if (reference != null) {
			CreateFromTemplateTask task = new CreateFromTemplateTask(targetPath, reference);
			// Both paths open the new element for editing once creation succeeds.
			task.setEditOnSuccess(true);
			executeTask(task);
			
		} else {
			File file = template.getFile();
			if (file != null) {
				UploadTask task = new UploadTask(targetPath, file);
				task.setEditOnSuccess(true);
				executeTask(task);
			}
		}
	}
 
	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="editSearchEnabled")
	public UpdatePropertiesTask editSearch() {
		TreePath path = getSelectionTargetPath(true);
		FolderReference reference = NodeUtils.getFolderReference(path);
		// Relies on the enabled check: the action only runs when the selection resolves to an
		// updatable SearchReference.
		if (!reference.isUpdatable()) {
			return null;
		}
		if (reference instanceof SearchReference) {
			// Only these four properties are handed to the dialog, and its result becomes the full
			// property map for the update.
			Map<String, Object> props = new HashMap<String, Object>(4);
			props.put("cmis:name", reference.getProperty("cmis:name"));
			props.put("faw:query", reference.getProperty("faw:query"));
			props.put("faw:queryLanguage", reference.getProperty("faw:queryLanguage"));
			props.put("faw:queryRoot", reference.getProperty("faw:queryRoot"));
			Result<Map<String, Object>> result = new SearchElementDialog(props, getLabelProvider()).show(getRootComponent());
			if (result.isFinished()) {
				return new UpdatePropertiesTask(remoteService, result.getValue(), reference) {
					@Override
					protected void processResult(ElementReference value) {
						// Reports the change as CHILDREN, not UNDEFINED, because editing a search
						// changes what it contains.
						new ModifyNodeRunnable(value).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
					}
				};
			}
		}
		// Returning null starts no task, which covers both a non-search folder and a cancelled
		// dialog.
		return null;
	}

	public boolean isEditSearchEnabled() {
		if (isOffline()) {
			return false;
		}
		if (isMultiSelection()) {
			return false;
		}
		TreePath path = getSelectionTargetPath(true);
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (!(reference instanceof SearchReference)) {
			return false;
		}
		if (!reference.isUpdatable()) {
			return false;
		}
		if (getActionContext().isDisabled("editSearch", reference)) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="createSearchEnabled")
	public void createSearch() {
		// The target is the nearest folder at or above the selection, so selecting a document
		// creates the search next to it.
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return;
		}
		if (!reference.isChildrenCreatable()) {
			return;
		}
		Map<String, Object> props = new HashMap<String, Object>(3);
		// Proposes the target folder's identity as the query root. The dialog may change it.
		props.put("faw:queryRoot", reference.getIdentity().getIdentity());
		Result<Map<String, Object>> result = new SearchElementDialog(props, getLabelProvider()).show(getRootComponent());
		if (result.isFinished()) {
			props = result.getValue();
			String name = StringUtils.trimToNull((String)props.get("cmis:name"));
			if (name != null) {
				// Forces the search object type even though the dialog's map may carry other keys.
				props.put("cmis:objectTypeId", "F:faw:search");
				// RenamingStrategy.NONE: the name is not adjusted on the client side if it already
				// exists.
				reference = getRemoteService().createFolder(reference, name, props, RenamingStrategy.NONE);
				// The new node is added under the ancestor folder path and selected.
				new AddNodeRunnable(path, reference).select(true).run();
			}
		}
	}
	
	public boolean isCreateSearchEnabled() {
		if (isOffline()) {
			return false;
		}
		if (isMultiSelection()) {
			return false;
		}
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return false;
		}
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		if (getActionContext().isDisabled("createSearch", reference)) {
			return false;
		}
		return true;
	}
	
	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="createFolderEnabled")
	public void createFolder() {
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return;
		}
		if (!reference.isChildrenCreatable()) {
			return;
		}
		String folderName = getFolderName();
		// Covers both a cancelled input dialog (null) and whitespace-only input. The name is sent
		// as typed, without trimming.
		if (StringUtils.isNotBlank(folderName)) {
			reference = remoteService.createFolder(reference, folderName, RenamingStrategy.NONE);
			new AddNodeRunnable(path, reference).select(true).run();
		}
	}
	
	protected String getFolderName() {
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("createFolderDialog.title");
		String message = resourceMap.getString("createFolderDialog.message");
		return JOptionPane.showInputDialog(getRootComponent(), message, title, JOptionPane.PLAIN_MESSAGE);
	}
	
	public boolean isCreateFolderEnabled() {
		if (isOffline()) {
			return false;
		}
		if (isMultiSelection()) {
			return false;
		}
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return false;
		}
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		if (getActionContext().isDisabled("createFolder", reference)) {
			return false;
		}
		return true;
	}
	
	// ------------------------------------------------------------------------
	
	protected boolean confirmCancelCheckOut(final ElementReference[] references) {
		// Null or empty input returns false without showing a dialog.
		if (ArrayUtils.isEmpty(references)) {
			return false;
		}
		final ResourceMap resourceMap = getResourceMap();

		String title = resourceMap.getString("confirmCancelCheckOutDialog.title");
		String message = resourceMap.getString("confirmCancelCheckOutDialog.message");

		ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, references);
		int result = JOptionPane.showConfirmDialog(getRootComponent(), view.getControl(), title, JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="cancelCheckOutEnabled")
	public CancelCheckoutTask cancelCheckOut() {
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		if (ArrayUtils.isEmpty(references)) {
			return null;
		}
		// The action passes true here, while executeCancelCheckOut passes false for a single
		// document.
		return new CancelCheckoutTask(true, references);
	}
	
	// Enabled only if the check-out of every selected reference can be cancelled.
	public boolean isCancelCheckOutEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		if (ArrayUtils.isEmpty(paths)) {
			return false;
		}
		for (TreePath path : paths) {
			// A path that is not a WorkingReference yields null and so disables the whole action.
			WorkingReference reference = NodeUtils.getReference(path, WorkingReference.class);
			if (!isCancelCheckOutEnabled(reference)) {
				return false;
			}
		}
		return true;
	}

	protected boolean isCancelCheckOutEnabled(WorkingReference reference) {
		if (isOffline()) {
			return false;
		}
		if (reference == null) {
			return false;
		}
		if (!reference.isCheckedOut()) {
			return false;
		}
		// Virtual references cannot have their check-out cancelled even when they are checked out.
		if (reference.isVirtual()) {
			return false;
		}
		if (getActionContext().isDisabled("cancelCheckOut", reference)) {
			return false;
		}
		return true;
	}
			
	// ------------------------------------------------------------------------

	public boolean executeQuickCheckIn(RepositoryService.CheckInInfo info, DocumentReference reference) {
		if (isQuickCheckInEnabled(reference)) {
			// With no info given, the user is asked. A null answer means the dialog was cancelled,
			// and no task is started.
			RepositoryService.CheckInInfo confirmedInfo = (info == null)
					? confirmCheckIn(reference)
					: info;
			if (confirmedInfo != null) {
				executeTask(createQuickCheckInTask(confirmedInfo, reference));
				// True means a task was submitted, not that the check-in finished.
				return true;
			}
		}
		return false;
	}

	public boolean executeCancelCheckOut(DocumentReference reference) {
		if (isCancelCheckOutEnabled(reference)) {
			executeTask(new CancelCheckoutTask(false, reference));
			return true;
		}
		return false;
	}

	public boolean executeQuickEdit(DocumentReference reference) {
		if (isQuickEditEnabled(reference)) {
			executeTask(createQuickEditTask(new FileOpener(desktopService), reference));
			return true;
		}
		return false;
	}

	/**
	 * Lets the caller choose how the local file is opened. The overload without an opener uses a
	 * FileOpener on the desktop service.
	 */
	public boolean executeQuickEdit(final TreePath path, final FileOpener opener) {
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (isQuickEditEnabled(reference)) {			
			executeTask(createQuickEditTask(opener, reference));
			return true;
		}
		return false;
	}

	public boolean executeQuickCheckOut(DocumentReference reference) {
		if (isQuickCheckOutEnabled(reference)) {
			executeTask(createQuickCheckOutTask(new FileOpener(desktopService), reference));
			return true;
		}
		return false;
	}

	public boolean executeQuickCheckOut(final TreePath path, final FileOpener opener) {
		WorkingReference reference = NodeUtils.getReference(path, WorkingReference.class);
		if (isQuickCheckOutEnabled(reference)) {
			 executeTask(createQuickCheckOutTask(opener, reference));
			 return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "quickEditEnabled")
	public QuickEditTask quickEdit() {
		TreePath[] paths = getSelectionTargetPaths();
		// Does not recheck each document; it relies on isQuickEditEnabled having gated the action.
		return createQuickEditTask(new FileOpener(desktopService), NodeUtils.getDocumentReferences(paths));
	}
	
	public boolean isQuickEditEnabled() {
		if (!isQuickEditingEnabled()) {
			return false;
		}
		if (isOffline()) {
			return false;
		}
		TreePath[] paths = getSelectionTargetPaths();
		DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
		if (ArrayUtils.isEmpty(references)) {
			return false;
		}
		// If the counts differ, some selected node gave no document reference. A mixed selection
		// disables quick edit for all of it.
		if (paths.length != references.length) {
			return false;
		}
		for (DocumentReference reference : references) {
			if (!isQuickEditEnabled(reference)) {
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * Per-document rule shared by the action's enabled check and executeQuickEdit. Offline mode, a
	 * null reference, global quick editing being off, or a non-updatable document each disable it.
	 */
	protected boolean isQuickEditEnabled(DocumentReference reference) {
		if (isOffline()) {
			return false;
		}
		if (reference == null) {
			return false;
		}
		if (!isQuickEditingEnabled()) {
			return false;
		}
		if (!reference.isUpdatable()) {
			return false;
		}
		// Documents already checked out are excluded, so quick edit never runs on top of an
		// existing check-out.
		if (CheckOutSupport.isCheckedOut(reference)) {
			return false;
		}
		if (getActionContext().isDisabled("quickEdit", reference)) {
			return false;
		}
		return true;
	}
}
