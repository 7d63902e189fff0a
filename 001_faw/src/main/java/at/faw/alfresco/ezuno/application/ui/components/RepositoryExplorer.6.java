package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.tasks.AddAspectTask;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.tasks.LoadDocumentsTask;
import at.faw.alfresco.ezuno.application.ui.dialogs.GeoPositionDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.PropertiesDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.dialogs.SaveAsDialog;
import at.faw.alfresco.ezuno.application.ui.geo.GeoSupport;
import at.faw.alfresco.ezuno.application.ui.pages.DefaultPageInputMap;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.swing.XTreeTable;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jxmapviewer.viewer.GeoPosition;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

    private RemoteService remoteService;

    private DesktopService desktopService;

    private XTreeTable tree;

    /**
     * Publishes an ElementReferenceModifiedEvent for one reference so views can update; the
     * modification stays UNDEFINED unless set first.
     */
    protected class ModifyNodeRunnable extends AbstractNodeRunnable {
        protected ElementReference reference;
        private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

        public ModifyNodeRunnable(ElementReference reference) {
            this.reference = reference;
        }

        /**
         * Returns this so the kind of change can be set in the same expression before run().
         */
        public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
            this.modification = modification;
            return this;
        }

        @Override
        protected Node<?> doRun() {
            if (reference != null) {
                // Only the first node returned by the listeners is passed on; with no listeners or
                // no node the result is null.
                return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, modification, reference)).stream().findFirst().orElse(null);
            }
            return null;
        }
    }

    public boolean isDecompressEnabled() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return false;
        }

        // Only zip archives can be decompressed.
        if (!hasMimeType(reference, new String[]{"application/zip"})) {
            return false;
        }

        if (getActionContext().isDisabled("decompress", reference)) {
            return false;
        }

        // The archive is unpacked into its parent folder, which must be a real folder that allows
        // new children.
        TreePath targetPath = path.getParentPath();
        FolderReference target = NodeUtils.getFolderReference(targetPath);
        if (target == null) {
            return false;
        }

        if (target.isVirtual()) {
            return false;
        }

        if (!target.isChildrenCreatable()) {
            return false;
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "printEnabled")
    public LoadDocumentsTask print() {
        TreePath[] paths = getSelectionTargetPaths();
        DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
        // Same limit as isPrintEnabled: one to three documents. Keep both checks in sync; outside
        // the range no task is returned.
        if (ArrayUtils.isEmpty(references) || references.length > 3) {
            return null;
        }

        return new LoadDocumentsTask(remoteService, references) {

            @Override
            protected void handleFile(File file) {
                desktopService.printFile(file);
            }
        };
    }

    public boolean isPrintEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
        // A selection of 4 or more documents, or none, disables printing.
        if (ArrayUtils.isEmpty(references) || references.length > 3) {
            return false;
        }

        for (DocumentReference reference : references) {
            if (getActionContext().isDisabled("print", reference)) {
                return false;
            }
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "deleteEnabled"
    )
    public DeleteTask delete() {
        TreePath[] paths = getSelectionTargetPaths();
        if (paths == null) {
            return null;
        }

        if (!confirmDelete(paths)) {
            return null;
        }

        return new DeleteTask(paths);
    }

    public boolean isDeleteEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();

        // Every selected path must pass each check; one failing path disables delete for the whole
        // selection.
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                return false;
            }

            if (reference.isFrozen()) {
                return false;
            }

            if (!reference.isDeletable()) {
                return false;
            }

            // Only an explicit Condition.FALSE blocks deletion; any other Condition value lets the
            // path through.
            if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
                return false;
            }

            if (getActionContext().isDisabled("delete", reference)) {
                return false;
            }
        }

        // The loop runs no checks on an empty array, so this final test is what turns an empty
        // selection into false.
        return ArrayUtils.isNotEmpty(paths);
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "reviewEnabled")
    public void review() {
        // Runs synchronously for each selected path; paths without a reference are skipped instead
        // of aborting the rest.
        TreePath[] paths = getSelectionTargetPaths();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                continue;
            }

            // The current user is both reviewer and originator, and the review date is the moment
            // of this call.
            String username = remoteService.getConnectionState().getUser().getUserName();
            Map<String, Object> properties = new HashMap<>();
            properties.put("faw:reviewer", username);
            properties.put("faw:originator", username);

            Calendar now = Calendar.getInstance();
            properties.put("faw:reviewDate", now);
            properties.put("faw:review", Boolean.TRUE);

            // Keep the reference returned by addAspect so the modification event carries the
            // updated state, not the stale selection.
            reference = remoteService.addAspect(reference, "P:faw:reviewable", properties);

            new ModifyNodeRunnable(reference).run();
        }
    }

    public boolean isReviewEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        // Lengths must match, so every selected path has to contribute a reference; any path that
        // gives none disables review.
        if (references.length == 0 || paths.length != references.length) {
            return false;
        }

        // Review is offered only while the inbox page setting is not false.
        if (getSettings().getSetting("setting.application.page.inbox.visible").isFalse()) {
            return false;
        }

        for (ElementReference reference : references) {
            if (reference.isFrozen()) {
                return false;
            }

            if (reference.isVirtual()) {
                return false;
            }

            // Only documents carry the checked-out and updatable checks; folders pass with the
            // frozen, virtual and action-context checks alone.
            if (reference instanceof DocumentReference) {
                DocumentReference documentReference = (DocumentReference) reference;
                if (documentReference.isCheckedOut()) {
                    return false;
                }

                if (!documentReference.isUpdatable()) {
                    return false;
                }
            }

            if (getActionContext().isDisabled("review", reference)) {
                return false;
            }
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "flagAsFavoriteEnabled")
    public void flagAsFavorite() {
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        reference = remoteService.addFavorite(reference);
        // The FAVORITE modification lets listeners tell this change apart from a plain update.
        new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.FAVORITE).run();
    }

    public boolean isFlagAsFavoriteEnabled() {
        if (isOffline()) {
            return false;
        }

        // Favorites are toggled for a single element only.
        if (isMultiSelection()) {
            return false;
        }


        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return false;
        }

        // Offered only when the element is not yet a favorite; unflagAsFavorite covers the
        // opposite case.
        if (reference.isFavorite()) {
            return false;
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "unflagAsFavoriteEnabled")
    public void unflagAsFavorite() {
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        reference = remoteService.removeFavorite(reference);

        // UNFAVORITE mirrors the FAVORITE event sent when flagging.
        new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.UNFAVORITE).run();
    }

    public boolean isUnflagAsFavoriteEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }


        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return false;
        }

        if (!reference.isFavorite()) {
            return false;
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editRulesRemoteEnabled")
    public void editRulesRemote() {
        TreePath path = getSelectionTargetPath(true);
        // Rules exist only on folders, so a document selection yields no reference and does
        // nothing.
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }

        remoteService.editRules(reference, null);
    }

    public boolean isEditRulesRemoteEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(true);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return false;
        }

        // Editing rules needs the same permissionable flag as editing permissions.
        if (!reference.isPermissionable()) {
            return false;
        }

        if (getActionContext().isDisabled("editRulesRemote", reference)) {
            return false;
        }

        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editPermissionsRemoteEnabled")
    public void editPermissionsRemote() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        remoteService.editPermissions(reference, null);
    }

    public boolean isEditPermissionsRemoteEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return false;
        }

        if (!reference.isPermissionable()) {
            return false;
        }

        if (getActionContext().isDisabled("editPermissionsRemote", reference)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the edit checks passed and the properties dialog was shown.
     */
    public boolean executeEdit(ElementReference... references) {
        if (isEditEnabled(references)) {
            edit(references);
            return true;
        } else {
            return false;
        }
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editEnabled")
    public void edit() {
        ElementReference[] references = NodeUtils.getReferences(getSelectionTargetPaths());
        edit(references);
    }

    public void edit(ElementReference... references) {
        if (ArrayUtils.isEmpty(references)) {
            return;
        }

        PropertiesDialog dialog = new PropertiesDialog(remoteService, "explorerForm", references);
        Result<List<ElementReference>> result = dialog.show(getRootComponent());
        // Modification events are sent only for a finished dialog, one per reference it returns; a
        // cancelled dialog changes nothing.
        if (result.isFinished()) {
            for (ElementReference reference : result.getValue()) {
                new ModifyNodeRunnable(reference).run();
            }
        }
    }

    public boolean isEditEnabled() {
        ElementReference[] references = NodeUtils.getReferences(getSelectionTargetPaths());
        return isEditEnabled(references);
    }

    public boolean isEditEnabled(ElementReference... references) {
        if (isOffline()) {
            return false;
        }

        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

        // All references must be updatable and allowed by the action context; an empty or null
        // array is rejected first.
        for (ElementReference reference : references) {
            if (!reference.isUpdatable()) {
                return false;
            }

            if (getActionContext().isDisabled("edit", reference)) {
                return false;
            }
        }


        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editRemoteEnabled")
    public void editRemote() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        editRemote(reference);
    }

    public boolean isEditRemoteEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        return isEditRemoteEnabled(reference);
    }

    protected boolean isEditRemoteEnabled(ElementReference reference) {
        if (isOffline()) {
            return false;
        }

        if (reference == null) {
            return false;
        }

        if (getActionContext().isDisabled("editRemote", reference)) {
            return false;
        }

        // Elements of type F:st:site cannot be edited remotely.
        if (Objects.equals(reference.getType(), "F:st:site")) {
            return false;
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "saveAsEnabled")
    public FileMetricsProgressTask<ElementReference> saveAs() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return null;
        }

        Pair<FolderReference, TreePath> ancestor = NodeUtils.getAncestorFolderReference(path);

        if (ancestor == null || ancestor.getLeft() == null) {
            return null;
        }

        FolderReference context = ancestor.getLeft();

        // The dialog opens on the folder nearest above the document, with the document's name
        // filled in.
        SaveAsDialog dialog = new SaveAsDialog(remoteService, context.getPath(), reference.getName(), getLabelProvider());
        SaveAsDialog.SaveAsResult result = dialog.show(getRootComponent());

        if (!result.isFinished()) {
            return null;
        }

        FolderReference target = result.getReference();
        // The folder is chosen in the dialog, so whether it accepts new children can only be
        // checked here, not in isSaveAsEnabled.
        if (target == null || !target.isChildrenCreatable()) {
            return null;
        }

        return new FileMetricsProgressTask<ElementReference>() {

            @Override
            protected ElementReference doInBackground() throws Exception {
                // result here is the dialog result captured from saveAs; it supplies the new name
                // for the copy.
                return remoteService.copyReference(target, reference, result.getName(), true, this);
            }

            @Override
            protected void succeeded(ElementReference result) {
                RepositoryExplorer.this.show(result, target);
                super.succeeded(result);
            }
        };
    }

    public boolean isSaveAsEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return false;
        }

        Pair<FolderReference, TreePath> ancestor = NodeUtils.getAncestorFolderReference(path);

        if (ancestor == null || ancestor.getLeft() == null) {
            return false;
        }

        if (getActionContext().isDisabled("saveAs", reference)) {
            return false;
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "startWorkflowRemoteEnabled"
    )
    public void startWorkflowRemote() {
        TreePath[] path = getSelectionTargetPaths();

        ElementReference[] references = NodeUtils.getReferences(path);
        if (ArrayUtils.isEmpty(references)) {
            return;
        }

        getRemoteService().startWorkflow(Arrays.asList(references), null);
    }

    public boolean isStartWorkflowRemoteEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] path = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(path);
        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

        for (ElementReference reference : references) {
            if (reference == null) {
                return false;
            }

            if (getActionContext().isDisabled("startWorkflowRemote", reference)) {
                return false;
            }

            // A single site in the selection disables starting a workflow for all of it.
            if (Objects.equals(reference.getType(), "F:st:site")) {
                return false;
            }
        }


        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "openRemoteEnabled")
    public void openRemote() {
        TreePath path = getSelectionTargetPath(true);
        if (path == null) {
            return;
        }

        ElementReference reference = NodeUtils.getReference(path);
        openRemote(reference);
    }

    public boolean isOpenRemoteEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        return isOpenRemoteEnabled(reference);
    }

    protected boolean isOpenRemoteEnabled(ElementReference reference) {
        if (isOffline()) {
            return false;
        }

        if (reference == null) {
            return false;
        }

        if (getActionContext().isDisabled("openRemote", reference)) {
            return false;
        }

        return true;
    }

    /**
     * A null reference is ignored instead of being passed to the remote service.
     */
    public void openRemote(ElementReference reference) {
        if (reference != null) {
            remoteService.open(reference, null);
        }
    }

    public void editRemote(ElementReference reference) {
        if (reference != null) {
            remoteService.edit(reference, null);
        }
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "refreshFolderEnabled"
    )
    public void refreshFolder() {
        refreshChildren(getSelectionTargetPath(true));
    }

    public boolean isRefreshFolderEnabled() {
        if (isOffline()) {
            return false;
        }

        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return false;
        }

        if (getActionContext().isDisabled("refreshFolder", reference)) {
            return false;
        }

        return true;
    }

    public void refreshChildren(TreePath path) {
        if (path == null) {
            return;
        }
        RepositoryTreeNode folderNode = null;

        // walk up to the nearest folder node
        while (path != null) {
            RepositoryTreeNode node = (RepositoryTreeNode) path.getLastPathComponent();

            Object userObject = node.getUserObject();
            if (userObject instanceof FolderReference) {
                folderNode = node;
                break;

            }
            path = path.getParentPath();
        }

        // The loop breaks before stepping up, so path still points at the folder node here; reload
        // it in place only when loaded and expanded, otherwise reset it.
        if (folderNode != null) {
            if (folderNode.isLoaded() && tree.isExpanded(path)) {
                folderNode.reload();
            } else {
                folderNode.reset();
            }
        }
    }

    protected void selectPath(TreePath path, boolean makeVisible) {
        if (path == null) {
            return;
        }

        // Runs later on the event dispatch thread; clearing first leaves exactly this path
        // selected.
        SwingUtilities.invokeLater(() -> {
            tree.clearSelection();
            tree.getTreeSelectionModel().setSelectionPath(path);

            if (makeVisible) {
                tree.scrollPathToVisible(path);
                tree.requestFocusInWindow();
            }
        });
    }

    /**
     * Returns false when the child is not found below the parent, and nothing is selected then.
     */
    protected boolean select(Node<ElementReference> parentNode, ElementReference childReference) {
        Node<?> node = NodeUtils.findNode(parentNode, childReference);
        if (node != null) {
            selectPath(node.getTreePath(), true);
            return true;
        }
        return false;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editGeoPositionEnabled")
    public AddAspectTask editGeoPosition() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return null;
        }

        // The dialog starts from the position derived from the selected references.
        GeoPosition position = GeoSupport.getGeoPosition(references);

        GeoPositionDialog dialog = getGeoPositionDialog();
        dialog.setPosition(position);
        Result<GeoPosition> result = dialog.show(getRootComponent());
        if (result.isFinished()) {
            position = result.getValue();
            // Latitude and longitude are stored as cm properties of the P:cm:geographic aspect
            // added to every selected reference.
            Map<String, Object> properties = new HashMap<>();
            properties.put("cm:latitude", position.getLatitude());
            properties.put("cm:longitude", position.getLongitude());

            return new AddAspectTask(remoteService, "P:cm:geographic", properties, references) {

                @Override
                protected void processResult(ElementReference value) {
                    // Each reference processed by the task sends its own modification event.
                    new ModifyNodeRunnable(value).run();
                }
            };
        }
        return null;
    }

    public boolean isEditGeoPositionEnabled() {
        if (isOffline()) {
            return false;
        }

        // Geo positions can be edited only when the map action is available too.
        if (!isShowMapEnabled()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

        for (ElementReference reference : references) {
            if (!reference.isUpdatable()) {
                return false;
            }

            // References that are not loaded are refused along with non-updatable ones.
            if (!reference.isLoaded()) {
                return false;
            }

            if (getActionContext().isDisabled("editGeoPosition", reference)) {
                return false;
            }
        }

        return true;
    }


    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "showInMapEnabled")
    public void showInMap() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);

        DefaultPageInputMap map = new DefaultPageInputMap("repositoryExplorerPage");
        // The selected references go to the map page under the DATA key, with this page named as
        // the source.
        map.put("DATA", references);

        getWindow().showPage("mapPage", map);
    }
}
