package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.NavigateEvent;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.tasks.PreviewDocumentTask;
import at.faw.alfresco.ezuno.application.ui.dnd.AbstractReferenceTreeTransferHandler;
import at.faw.alfresco.ezuno.application.ui.dnd.RetargetMode;
import at.faw.alfresco.ezuno.application.ui.pages.DefaultPageInputMap;
import at.faw.alfresco.ezuno.application.ui.pages.ScriptPage;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.integration.Drive;
import at.faw.alfresco.ezuno.integration.DriveMapping;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import java.io.File;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
    private RemoteService remoteService;
    private DesktopService desktopService;
    private ElementReferenceLabelProvider labelProvider;

    /**
     * Tells listeners that a reference changed and returns the first tree node they report back,
     * or null. The modification defaults to UNDEFINED unless set through modification(...).
     */
    protected class ModifyNodeRunnable extends AbstractNodeRunnable {
        protected ElementReference reference;
        private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

        public ModifyNodeRunnable(ElementReference reference) {
            super();
            this.reference = reference;
        }

        /**
         * Returns this so the call can be chained before run().
         */
        public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
            this.modification = modification;
            return this;
        }

        @Override
        protected Node<?> doRun() {
            if (reference != null) {
                List<Node<?>> nodes = publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, modification, reference));
                return nodes.stream().findFirst().orElse(null);
            }
            return null;
        }
    }

    public boolean isShowInMapEnabled() {
        if (isOffline()) {
            return false;
        }
        if (!isShowMapEnabled()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

        // The disabled check runs before the aspect check, so a disabled reference returns false
        // even if it is geographic. The loop returns true at the first geographic reference, and
        // references after it are not checked.
        for (ElementReference reference : references) {
            if (getActionContext().isDisabled("showInMap", reference)) {
                return false;
            }

            if (reference.hasAspect("P:cm:geographic")) {
                return true;
            }
        }

        return false;
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "previewInViewerEnabled")
    public void previewInViewer() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        previewInViewer(reference);
    }

    public void previewInViewer(DocumentReference reference) {
        if (reference == null) {
            return;
        }
        DefaultPageInputMap map = new DefaultPageInputMap("repositoryExplorerPage");
        map.put("REFERENCE", reference);
        getWindow().showPage("viewerPage", map);
    }

    /**
     * Viewer preview works on exactly one document; multi-selection disables it.
     */
    public boolean isPreviewInViewerEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        return isPreviewInViewerEnabled(reference);
    }

    protected boolean isPreviewInViewerEnabled(DocumentReference reference) {
        if (isOffline()) {
            return false;
        }
        if (reference == null) {
            return false;
        }
        if (getActionContext().isDisabled("previewInViewer", reference)) {
            return false;
        }
        return true;
    }

    public boolean executePreview(DocumentReference reference) {
        return executePreview(reference, new FileOpener(desktopService));
    }

    /**
     * Returns whether a preview task was started, so callers can fall back when preview is not
     * allowed.
     */
    public boolean executePreview(DocumentReference reference, FileOpener opener) {
        if (isPreviewEnabled(reference)) {
            executeTask(createPreviewTask(reference, opener));
            return true;
        }
        return false;
    }

    protected PreviewDocumentTask createPreviewTask(DocumentReference reference, FileOpener opener) {
        if (reference == null) {
            return null;
        }
        return new PreviewDocumentTask(getRemoteService(), reference, opener);
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "previewEnabled")
    public PreviewDocumentTask preview() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return null;
        }
        // Uses a FileOpener built with false, unlike executePreview, which uses the
        // single-argument constructor.
        return createPreviewTask(reference, new FileOpener(desktopService, false));
    }

    public boolean isPreviewEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }

        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        return isPreviewEnabled(reference);
    }

    /**
     * Repeats the offline check because executePreview calls this directly, without going through
     * isPreviewEnabled().
     */
    protected boolean isPreviewEnabled(DocumentReference reference) {
        if (isOffline()) {
            return false;
        }
        if (reference == null) {
            return false;
        }
        if (getActionContext().isDisabled("preview", reference)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "downloadEnabled")
    public DownloadTask download() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return null;
        }

        // A null target means the save chooser was cancelled, and no task is created.
        Target target = chooseSaveTarget();
        if (target != null) {
            return new DownloadTask(new FileOpener(desktopService), target.getTarget(), references);
        }
        return null;
    }

    public boolean isDownloadEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath[] paths = getSelectionTargetPaths();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                return false;
            }
            if (reference.isVirtual()) {
                return false;
            }
            if (getActionContext().isDisabled("download", reference)) {
                return false;
            }
        }
        // The loop rejects the whole selection if any path has no reference, is virtual or is
        // disabled. An empty selection passes the loop and is rejected here.
        return ArrayUtils.isNotEmpty(paths);
    }

    @Action(enabledProperty = "uploadEnabled")
    public FileMetricsProgressTask<?> upload() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return null;
        }

        // A selected document receives new content, so the chooser is limited to that document's
        // file extension. A folder accepts arbitrary files and directories.
        boolean uploadNewContent = reference instanceof DocumentReference;
        if (uploadNewContent) {
            String fileName = reference.getName();
            String extension = FilenameUtils.getExtension(fileName);

            Target target = chooseOpenSource(true, false, false, extension);
            if (target != null) {
                File[] targetFiles = target.getTargets();
                if (ArrayUtils.isNotEmpty(targetFiles) && approveUploadFileSelection(targetFiles)) {
                    return createUploadTask(path, null, targetFiles);
                }
            }

        } else {
            Target target = chooseOpenSource(true, true, true, null);
            if (target != null) {
                File[] targetFiles = target.getTargets();
                if (ArrayUtils.isNotEmpty(targetFiles) && approveUploadFileSelection(targetFiles)) {
                    return createUploadTask(path, null, targetFiles);
                }
            }
        }

        return null;
    }

    /**
     * A confirmation is asked only when at least one selected entry is a directory. Only OK
     * proceeds; Cancel or closing the dialog aborts the upload.
     */
    protected boolean approveUploadFileSelection(File[] files) {
        boolean folderUpload = false;
        for (File file : files) {
            if (file.isDirectory()) {
                folderUpload = true;
                break;
            }
        }
        if (folderUpload) {
            ResourceMap resourceMap = getResourceMap();
            String title = resourceMap.getString("confirmFolderUploadDialog.title");
            String message = resourceMap.getString("confirmFolderUploadDialog.message");
            int result = JOptionPane.showConfirmDialog(getRootComponent(), message, title, JOptionPane.OK_CANCEL_OPTION);
            return JOptionPane.OK_OPTION == result;

        } else {
            return true;
        }
    }

    public boolean isUploadEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        return isUploadEnabled(reference);
    }

    public boolean isUploadEnabled(ElementReference reference) {
        if (reference == null) {
            return false;
        }
        if (isOffline()) {
            return false;
        }
        if (reference.isVirtual()) {
            return false;
        }
        // Both normal and quick check-outs block uploading, so a checked-out document is never
        // overwritten.
        if (CheckOutSupport.isCheckedOut(reference, false)) {
            return false;
        }
        if (CheckOutSupport.isQuickCheckedOut(remoteService, reference)) {
            return false;
        }

        // Folders must allow creating children. Documents must be neither frozen nor read-only,
        // since their content is replaced.
        if (reference instanceof FolderReference) {
            FolderReference folderReference = (FolderReference) reference;
            if (!folderReference.isChildrenCreatable()) {
                return false;
            }

        } else {
            if (reference.isFrozen()) {
                return false;
            }
            if (!reference.isUpdatable()) {
                return false;
            }
        }

        if (getActionContext().isDisabled("upload", reference)) {
            return false;
        }
        return true;
    }

    protected void executeUploadFiles(TreePath targetPath, AbstractReferenceTreeTransferHandler.ImportCallback callback, List<File> files) {
        // Converts the list to an array and uses the varargs overload.
        executeUploadFiles(targetPath, callback, files.toArray(new File[files.size()]));
    }

    protected void executeUploadFiles(TreePath targetPath, AbstractReferenceTreeTransferHandler.ImportCallback callback, File... files) {
        // Passes the task from createUploadTask directly to executeTask, which includes a null
        // task from a rejected or cancelled upload.
        executeTask(createUploadTask(targetPath, callback, files));
    }

    /**
     * A single regular file dropped on a document becomes a check-in of a new version of that
     * document. Any other drop on a document (several files or a directory) goes to the document's
     * parent folder instead. A document with no parent path yields no task, as do a null path or
     * an empty file array.
     */
    protected FileMetricsProgressTask<?> createUploadTask(TreePath targetPath, AbstractReferenceTreeTransferHandler.ImportCallback callback, File... files) {
        if ((targetPath == null) || ArrayUtils.isEmpty(files)) {
            return null;
        }
        ElementReference target = NodeUtils.getReference(targetPath);
        if (target instanceof DocumentReference) {
            if ((files.length == 1) && files[0].isFile()) {
                DocumentReference reference = (DocumentReference) target;
                File file = files[0];

                // A null result means the check-in was not confirmed, so no task is created.
                RepositoryService.CheckInInfo info = confirmCheckIn(file.getName(), reference);
                if (info == null) {
                    return null;
                }
                return new UploadDocumentTask(targetPath, info, file);
            }
            targetPath = targetPath.getParentPath();
            if (targetPath == null) {
                return null;
            }
        }
        return new UploadTask(targetPath, files);
    }

    protected void executeRetarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
        if (confirmRetarget(mode, targetPath, sourcePaths)) {
            executeTask(createRetargetTask(mode, targetPath, sourcePaths));
        }
    }

    protected boolean confirmRetarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
        ElementReference target = NodeUtils.getReference(targetPath);
        if (target == null) {
            return false;
        }
        // Documents cannot hold children, so nothing can be moved or copied onto one.
        if (target instanceof DocumentReference) {
            return false;
        }

        // Every mode other than MOVE is accepted without a dialog.
        if (RetargetMode.MOVE == mode) {
            // only moves are confirmed by the user
            ElementReferenceLabelProvider labelProvider = getLabelProvider();
            String targetDisplayPath = labelProvider.getDisplayPath(target);
            // Keeps the dialog readable for deep paths: the display path is cut to at most 100
            // characters, with "..." replacing the middle.
            targetDisplayPath = StringUtils.abbreviateMiddle(targetDisplayPath, "...", 100);
            ElementReference[] sources = NodeUtils.getReferences(sourcePaths);

            ResourceMap resourceMap = getResourceMap();
            String title = resourceMap.getString("confirmMoveDialog.title");
            String message = resourceMap.getString("confirmMoveDialog.message", targetDisplayPath);

            ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, sources);

            int result = JOptionPane.showConfirmDialog(getRootComponent(), view.getControl(), title, JOptionPane.OK_CANCEL_OPTION);
            return result == JOptionPane.OK_OPTION;
        }

        return true;
    }

    protected RetargetTask createRetargetTask(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
        return new RetargetTask(mode, targetPath, sourcePaths);
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "mountFolderEnabled")
    public void mountFolder() {
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }
        Drive drive = getDriveRegistry().getDrive();
        if (drive == null) {
            return;
        }
        // showInputDialog returns null on cancel; a null, empty or blank name leaves the mapping
        // unchanged.
        String name = getMountName(reference.getName());
        if (StringUtils.isNotBlank(name)) {
            DriveMapping mapping = drive.getMapping();
            // The mapping is keyed by repository path, which isEnabled checks via contains() to
            // tell mount from unmount.
            mapping.add(reference.getPath(), name);

            // Refreshes the folder's node so the tree reflects the new mount state.
            new ModifyNodeRunnable(reference).run();
        }
    }

    protected String getMountName(String prototype) {
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("createMountFolderDialog.title");
        String message = resourceMap.getString("createMountFolderDialog.message");
        return (String) JOptionPane.showInputDialog(getRootComponent(), message, title, JOptionPane.PLAIN_MESSAGE, null, null, prototype);
    }

    public boolean isMountFolderEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return false;
        }
        if (reference.isVirtual()) {
            return false;
        }

        Drive drive = getDriveRegistry().getDrive();
        // Mounting needs an available drive. A folder whose path is already mapped can only be
        // unmounted.
        if ((drive != null) && drive.isAvailable()) {
            DriveMapping mapping = drive.getMapping();
            if (mapping.contains(reference.getPath())) {
                return false;
            }
            if (getActionContext().isDisabled("mountFolder", reference)) {
                return false;
            }
            return true;

        } else {
            return false;
        }
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "unmountFolderEnabled")
    public void unmountFolder() {
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }
        Drive drive = getDriveRegistry().getDrive();
        // Unlike the enabled check, this only needs a drive to exist, not to be available.
        if (drive != null) {
            DriveMapping mapping = drive.getMapping();
            mapping.remove(reference.getPath());

            new ModifyNodeRunnable(reference).run();
        }
    }

    public boolean isUnmountFolderEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return false;
        }

        Drive drive = getDriveRegistry().getDrive();
        // Unmount is offered only for paths that are currently mapped on an available drive.
        if ((drive != null) && drive.isAvailable()) {
            DriveMapping mapping = drive.getMapping();
            if (!mapping.contains(reference.getPath())) {
                return false;
            }
            if (getActionContext().isDisabled("unmountFolder", reference)) {
                return false;
            }
            return true;

        } else {
            return false;
        }
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "editScriptEnabled")
    public void editScript() {
        TreePath path = getSelectionTargetPath(false);
        // No null check here: the action runs only when editScriptEnabled found a document with a
        // supported script mime type.
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        getWindow().showPage("scriptPage", reference);
    }

    public boolean isEditScriptEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return false;
        }
        if (!ScriptPage.isSupportedMimeType(reference.getMimeType())) {
            return false;
        }

        if (getActionContext().isDisabled("editScript", reference)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "locateEnabled")
    public void locate() {
        TreePath targetPath = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(targetPath);
        if (reference == null) {
            return;
        }
        // A link is resolved to its destination and shown here. Any other reference is handed to
        // navigation listeners through a NavigateEvent.
        if (reference.isLink()) {
            locate(reference);

        } else {
            publishEvent(new NavigateEvent(this, reference));
        }
    }

    public void locate(ElementReference reference) {
        if (reference == null) {
            return;
        }
        // Non-link references are ignored here; only links have a destination to look up.
        if (reference.isLink()) {
            reference = remoteService.lookup(Links.getDestination(reference));
            show(reference, null);
        }
    }

    public boolean isLocateEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath targetPath = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(targetPath);
        if (reference == null) {
            return false;
        }
        // Links stay enabled even when the action context disables "locate", because locating a
        // link resolves its destination.
        if (getActionContext().isDisabled("locate", reference) && !reference.isLink()) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "linkToEnabled")
    public void linkTo() {
        TreePath targetPath = getSelectionTargetPath(true);
        FolderReference targetFolder = NodeUtils.getFolderReference(targetPath);
        if (targetFolder == null) {
            return;
        }
        TreePath[] paths = getPathsFromClipboard();
        // Clipboard entries without a reference are skipped. Each created link is added under the
        // target and selected.
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                ElementReference linkReference = remoteService.createLink(targetFolder, reference);
                new AddNodeRunnable(targetPath, linkReference).select(true).run();
            }
        }
    }

    public boolean isLinkToEnabled() {
        if (isOffline()) {
            return false;
        }
        if (!isLinkingEnabled()) {
            return false;
        }
        if (!remoteService.getRepository().getFeatures().isLinkingAvailable()) {
            return false;
        }

        TreePath targetPath = getSelectionTargetPath(true);
        FolderReference targetFolder = NodeUtils.getFolderReference(targetPath);
        if (targetFolder == null) {
            return false;
        }
        // Virtual folders cannot hold links, except search references.
        if (targetFolder.isVirtual() && !(targetFolder instanceof SearchReference)) {
            return false;
        }

        TreePath[] paths = getPathsFromClipboard();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

        // Every clipboard entry must be linkable; a single checked-out or disabled reference
        // disables the action.
        for (ElementReference reference : references) {
            if (CheckOutSupport.isCheckedOut(reference)) {
                return false;
            }
            if (getActionContext().isDisabled("linkTo", reference)) {
                return false;
            }
        }

        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "fileToEnabled")
    public void fileTo() {
        TreePath targetPath = getSelectionTargetPath(true);
        FolderReference targetFolder = NodeUtils.getFolderReference(targetPath);
        if (targetFolder == null) {
            return;
        }
        TreePath[] paths = getPathsFromClipboard();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                // One clipboard entry may yield several references, and each gets its own node.
                List<ElementReference> results = remoteService.addReference(targetFolder, reference);
                for (ElementReference result : results) {
                    new AddNodeRunnable(targetPath, result).select(true).run();
                }
            }
        }
    }

    /**
     * Holds the result of a file chooser. The constructors keep both fields consistent: target is
     * the first entry of targets, and a single file is wrapped in a one-element array.
     */
    protected static class Target {
        private File target;
        private File[] targets;

        private String customTargetName;

        public Target(File[] targets) {
            this(targets, null);
        }

        public Target(File[] targets, String customTargetName) {
            this.targets = targets;
            // A null or empty array leaves target null, so getTarget() must be null-checked.
            if (targets != null && targets.length > 0) {
                this.target = targets[0];
            }
            this.customTargetName = customTargetName;
        }

        public Target(File target) {
            this(target, null);
        }

        public Target(File target, String customTargetName) {
            this.target = target;
            // A null file leaves targets null rather than empty.
            if (target != null) {
                this.targets = new File[] { target };
            }
            this.customTargetName = customTargetName;
        }

        public File[] getTargets() {
            return targets;
        }

        public File getTarget() {
            return target;
        }

        public String getCustomTargetName() {
            return customTargetName;
        }
    }
}
