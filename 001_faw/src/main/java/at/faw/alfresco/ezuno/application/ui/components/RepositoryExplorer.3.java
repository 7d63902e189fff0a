package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.events.PathSelectionEvent;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.external.editor.DocumentEditor;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.model.remote.RepositorySupport;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;
import at.faw.swing.XTreeTable;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree view of the repository that opens documents and folders and offers the related actions.
 * Most actions are disabled offline.
 */
public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);
    private RemoteService remoteService;
    private DesktopService desktopService;
    private XTreeTable tree;
    private OpenOptionRegistry openOptionRegistry = new OpenOptionRegistry();
    private DocumentEditor externalDocumentEditor;
    private ElementReferenceLabelProvider labelProvider;

    /**
     * Defines the available options on opening a document.
     */
    public enum OpenOption {
        /**
         * For editing the document with its default editor
         */
        EDIT(false),
        /**
         * For opening the document with the internal viewer
         */
        OPENINTERNAL(true),
        /**
         * For opening the mounted document with its local editor
         */
        OPENLOCAL(true),
        /**
         * For opening the document in an external editor
         */
        OPENEXTERNAL(false),
        /**
         * For viewing the document in quickview mode
         */
        QUICKVIEW(true),
        /**
         * For painless opening on your local editor
         */
        QUICKEDIT(true),
        /**
         * For opening documents that are checked out/private working copy
         */
        QUICKCHECKOUT(true),
        /**
         * For opening documents that are checked out
         */
        CHECKOUT(true),
        /**
         * For opening the document with its default editor
         */
        OPENREMOTE(false),
        /**
         * For editing the document in the web based editor
         */
        EDITREMOTE(false),
        /**
         * For opening the document in preview mode
         */
        PREVIEW(false),
        /**
         * For exiting the dialog
         */
        CANCEL(true);

        /**
         * Decides whether this option is offered in the Open With variant; see
         * getAvailableOpenOptions.
         */
        private boolean openWithSupported;

        private OpenOption(boolean openWithSupported) {
            this.openWithSupported = openWithSupported;
        }

        /**
         * Returns <code>true</code> if the Open With function is supported
         */
        public boolean isOpenWithSupported() {
            return openWithSupported;
        }
    }

    public enum OpenFolderOption {
        EXPAND,
        ROOT
    }

    /**
     * Dispatches a double-open on a tree node. Documents ask for an open option, folders either
     * toggle expansion or become the root, folder links always toggle, and file links are located.
     */
    protected void open(TreePath path, FileOpener opener) {
        ElementReference reference = NodeUtils.getReference(path);
        if (reference instanceof DocumentReference) {
            DocumentReference documentReference = (DocumentReference)reference;
            OpenOption option = confirmOpenOption(documentReference);
            open(path, documentReference, option, opener);
        } else if (reference instanceof FolderReference) {
            // A null option or ROOT makes the folder the new root. Only EXPAND toggles the node.
            OpenFolderOption option = getOpenFolderOption();
            if (option != null && option == OpenFolderOption.EXPAND) {
                if (!tree.isExpanded(path)) {
                    tree.expandPath(path);
                } else {
                    tree.collapsePath(path);
                }
            } else {
                setRoot((FolderReference)reference, null);
            }
        } else if (Links.isFolderLink(reference)) {
            if (!tree.isExpanded(path)) {
                tree.expandPath(path);
            } else {
                tree.collapsePath(path);
            }
        } else if (Links.isFileLink(reference)) {
            locate(reference);
        }
    }

    protected void open(TreePath path, DocumentReference reference, OpenOption option, FileOpener opener) {
        // Does nothing when any argument is null. CANCEL has no case, so it also does nothing.
        if (path == null || reference == null || option == null) {
            return;
        }

        switch (option) {
            case OPENINTERNAL: {
                openInternal(reference, opener);
                break;
            }
            case OPENEXTERNAL: {
                openExternal(reference);
                break;
            }
            case OPENLOCAL: {
                openLocal(reference, opener);
                break;
            }
            case OPENREMOTE: {
                openRemote(reference);
                break;
            }
            case EDITREMOTE: {
                editRemote(reference);
                break;
            }
            case CHECKOUT: {
                executeCheckOut(path, opener);
                break;
            }
            case QUICKEDIT: {
                executeQuickEdit(path, opener);
                break;
            }
            case QUICKCHECKOUT: {
                executeQuickCheckOut(path, opener);
                break;
            }
            case PREVIEW: {
                previewInViewer(reference);
                break;
            }
            case QUICKVIEW: {
                executePreview(reference, opener);
                break;
            }
            case EDIT: {
                edit(reference);
                break;
            }
        }
    }

    protected List<OpenOption> getAvailableOpenOptions(DocumentReference reference, boolean openWith) {
        List<OpenOption> options = new ArrayList<OpenOption>();

        for (OpenOption option : openOptionRegistry.getOpenOptions()) {
            // For Open With, options not flagged as supporting it are dropped before availability
            // is checked.
            if (openWith) {
                if (!option.isOpenWithSupported()) {
                    continue;
                }
            }
            if (isOpenOptionAvailable(option, reference)) {
                options.add(option);
            }
        }

        return options;
    }

    protected boolean isOpenOptionAvailable(OpenOption openOption, DocumentReference reference) {
        // The registry can veto an option per document before the option-specific check runs.
        if (openOption == null || !openOptionRegistry.isEnabled(openOption, reference)) {
            return false;
        }

        switch (openOption) {
            case OPENINTERNAL: {
                return true;
            }
            case OPENEXTERNAL: {
                return isOpenExternalEnabled(reference);
            }
            case OPENLOCAL: {
                return isOpenLocalEnabled();
            }
            case OPENREMOTE: {
                return isOpenRemoteEnabled(reference);
            }
            case EDITREMOTE: {
                return isEditRemoteEnabled(reference);
            }
            case CHECKOUT: {
                return isCheckOutEnabled(reference);
            }
            case QUICKEDIT: {
                return isQuickEditEnabled(reference);
            }
            case QUICKCHECKOUT: {
                return isQuickCheckOutEnabled(reference);
            }
            case PREVIEW: {
                return isPreviewInViewerEnabled(reference);
            }
            case QUICKVIEW: {
                return isPreviewEnabled(reference);
            }
            case EDIT: {
                return isEditEnabled(reference);
            }
            case CANCEL: {
                return true;
            }
        }

        // Only reached for a constant not handled above, which is then treated as available.
        return true;
    }

    /**
     * Decides how a document is opened. A checked-out document whose quick check info is available
     * always goes straight to QUICKCHECKOUT without asking. Offline, every other document yields
     * CANCEL.
     */
    protected OpenOption confirmOpenOption(DocumentReference reference) {
        if (isOffline()) {
            if (reference.isCheckedOut() && remoteService.quickCheckInfo(reference).isAvailable()) {
                return OpenOption.QUICKCHECKOUT;
            } else {
                return OpenOption.CANCEL;
            }
        } else {
            if (reference.isCheckedOut() && remoteService.quickCheckInfo(reference).isAvailable()) {
                return OpenOption.QUICKCHECKOUT;
            }
            // Online, the user picks from every available option, not only those that support Open
            // With.
            List<OpenOption> openOptions = getAvailableOpenOptions(reference, false);
            return confirmOpenOption(reference, openOptions);
        }
    }

    protected OpenOption confirmOpenOption(ElementReference reference, List<OpenOption> openOptions) {
        // Null or empty options mean nothing can be opened.
        if (CollectionUtils.isEmpty(openOptions)) {
            return OpenOption.CANCEL;
        }

        // A single available option is returned at once, without any dialog.
        if (openOptions.size() == 1) {
            return openOptions.get(0);
        }

        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOpenOptionDialog.title");
        String message = resourceMap.getString("confirmOpenOptionDialog.message", reference.getName());
        Object[] params = new Object[] {
            StringUtil.textToHtml(message, 100)
        };

        ComponentFactory factory = ComponentFactory.getInstance();
        // With more than five options the buttons show only their icon, and the label moves to the
        // tooltip to keep the dialog narrow.
        boolean minimal = (openOptions.size() > 5);
        List<JButton> options = new ArrayList<JButton>();
        for (OpenOption option : openOptions) {
            String key = "confirmOpenOptionDialog.option." + option.name();
            String text = resourceMap.getString(key + ".text");
            Icon icon = resourceMap.getIcon(key + ".icon");
            // Options with no label text in the resource map get no button, so the dialog can
            // offer fewer choices than openOptions holds.
            if (StringUtils.isNotBlank(text)) {
                JButton button = factory.createButton(text, icon);
                if (minimal) {
                    button.setText(null);
                    button.setToolTipText(text);
                }
                button.setName(option.name());
                options.add(button);
            }
        }

        final JOptionPane pane = new JOptionPane(params,
            JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION,
            null, options.toArray(), null);
        final JDialog dialog = pane.createDialog(getRootComponent(), title);

        for (final JButton button : options) {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The button name is the enum constant name, so OpenOption.valueOf below can
                    // map the chosen button back to its option.
                    pane.setValue(button.getName());
                    dialog.setVisible(false);
                }
            });
        }

        // The dialog from JOptionPane.createDialog is modal, so this blocks until a button hides
        // it or the window is closed. Only then is it disposed and the value read.
        dialog.setVisible(true);
        dialog.dispose();

        Object value = pane.getValue();
        // JOptionPane can leave its value null, uninitialized or numeric when the dialog closes
        // without a button handler firing. All of these count as CANCEL, so only a button name
        // reaches valueOf.
        if (value == null || value == JOptionPane.UNINITIALIZED_VALUE || NumberUtils.isDigits(value.toString())) {
            return OpenOption.CANCEL;
        }

        try {
            return OpenOption.valueOf(String.valueOf(value));
        } catch (Exception e) {
            logger.warn("Unrecognized open option {}", value);
            return OpenOption.CANCEL;
        }
    }

    protected void clearSelection() {
        tree.clearSelection();
    }

    /**
     * Only runs online. The path is resolved in a background task that blocks nothing, and the
     * selection event is published only when it succeeds.
     */
    protected void pathSelectionChanged(final TreePath path, final boolean resolve) {
        if (isOnline()) {
            ApplicationTask<ObjectPath, ObjectPath> task = new ApplicationTask<ObjectPath, ObjectPath>() {
                @Override
                protected ObjectPath doInBackground() throws Exception {
                    return RepositorySupport.getPath(RepositoryExplorer.this.remoteService, path, resolve);
                }

                @Override
                protected void succeeded(ObjectPath result) {
                    RepositoryExplorer.this.publishEvent(new PathSelectionEvent(RepositoryExplorer.this, result));
                }
            };
            executeTask(task, Task.BlockingScope.NONE);
        }
    }

    protected boolean isMultiSelection() {
        // Without a tree there is no multi-selection.
        return tree != null ? tree.getSelectedRowCount() > 1 : false;
    }

    protected boolean isFileSizeConfirmed(long fileSize) {
        // The bound is inclusive, so a file exactly at the maximum size opens without asking.
        return (fileSize <= getMaxConfirmedFileSize());
    }

    protected boolean confirmDelete(TreePath[] paths) {
        ElementReference[] references = NodeUtils.getReferences(paths);
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmDeleteDialog.title");
        String message = resourceMap.getString("confirmDeleteDialog.message");

        ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, references);
        int result = JOptionPane.showConfirmDialog(getRootComponent(),
            view.getControl(), title, JOptionPane.OK_CANCEL_OPTION);
        return (result == JOptionPane.OK_OPTION);
    }

    protected boolean confirmOpenFileSize(long fileSize) {
        if (isFileSizeConfirmed(fileSize)) {
            return true;
        }
        // Shown rounded down to whole units; for example, 1536 bytes becomes "1 KB".
        String size = FileUtils.byteCountToDisplaySize(fileSize);

        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOpenFileSizeDialog.title");
        String message = resourceMap.getString("confirmOpenFileSizeDialog.message", size);
        int result = JOptionPane.showConfirmDialog(getRootComponent(),
            message, title, JOptionPane.OK_CANCEL_OPTION);
        return (result == JOptionPane.OK_OPTION);
    }

    /**
     * Returns the raw JOptionPane result, so callers must handle YES, NO, CANCEL and
     * CLOSED_OPTION.
     */
    protected int confirmOverwrite() {
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOverwriteDialog.title");
        String message = resourceMap.getString("confirmOverwriteDialog.message");
        return JOptionPane.showConfirmDialog(getRootComponent(),
            message, title, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * A null file is never opened and shows no dialog.
     */
    protected boolean confirmOpenFile(File file) {
        if (file == null) {
            return false;
        }

        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOpenFileDialog.title");
        String message = resourceMap.getString("confirmOpenFileDialog.message", file.getName());
        int result = JOptionPane.showConfirmDialog(getRootComponent(),
            message, title, JOptionPane.YES_NO_OPTION);
        return (result == JOptionPane.YES_OPTION);
    }

    protected RepositoryService.CheckInInfo confirmCheckIn(String newFileName, DocumentReference reference) {
        String currentFileName = reference.getName();
        String currentExtension = FilenameUtils.getExtension(currentFileName);
        String newExtension = FilenameUtils.getExtension(newFileName);

        CheckOutSupport.CheckInDialogOptions options = new CheckOutSupport.CheckInDialogOptions();
        boolean fileTypeChanged = !StringUtils.equalsIgnoreCase(currentExtension, newExtension);
        // When the extension changes and uploading a changed mime type is not allowed, null is
        // returned and no dialog is shown.
        if (fileTypeChanged && !isUploadChangedMimeType()) {
            return null;
        }
        // Renaming is offered when the names differ ignoring case. It is preselected only when the
        // extension differs; for example, "a.doc" checked in as "a.docx" has the rename preset.
        options.setRenameEnabled(!StringUtils.equalsIgnoreCase(newFileName, currentFileName));
        options.setRename(fileTypeChanged);
        return confirmCheckIn(options, reference);
    }

    public RepositoryService.CheckInInfo confirmCheckIn(WorkingReference... references) {
        return confirmCheckIn(new CheckOutSupport.CheckInDialogOptions(), references);
    }

    /**
     * Shows the check in dialog.
     *
     * @param options the options
     * @param references the references to check-in
     *
     * @return the check in info
     */
    public RepositoryService.CheckInInfo confirmCheckIn(CheckOutSupport.CheckInDialogOptions options, WorkingReference... references) {
        return confirmCheckIn(getRootComponent(), options, references);
    }

    /**
     * Shows the check in dialog.
     *
     * @param parentComponent the parent component
     * @param options the options
     * @param references the references to check-in
     *
     * @return the check in info
     */
    public RepositoryService.CheckInInfo confirmCheckIn(Component parentComponent, CheckOutSupport.CheckInDialogOptions options, WorkingReference... references) {
        return CheckOutSupport.showCheckInDialog(parentComponent, options, references);
    }

    public void openInternal(ElementReference reference, FileOpener opener) {
        if (reference == null) {
            return;
        }
        if (!(reference instanceof DocumentReference)) {
            return;
        }

        DocumentReference documentReference = (DocumentReference)reference;
        Task<?, ?> task = null;
        // Quick edit is preferred. The preview task is used when quick edit is not enabled or
        // yields no task.
        if (isQuickEditEnabled(documentReference)) {
            task = createQuickEditTask(opener, documentReference);
        }
        if (task == null) {
            task = createPreviewTask(documentReference, opener);
        }
        executeTask(task, Task.BlockingScope.APPLICATION);
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "openLocalEnabled")
    public void openLocal() {
        ElementReference reference = NodeUtils.getReference(getSelectionTargetPath(false));
        openLocal(reference, new FileOpener(desktopService));
    }

    public void openLocal(ElementReference reference, FileOpener opener) {
        if (reference == null) {
            return;
        }

        ResourceMap resourceMap = getResourceMap();
        // Throws IllegalArgumentException for an unfiled reference or a blank mount point. This
        // method does not catch it.
        File file = getLocalMountedFile(reference);
        if (!file.exists()) {
            String title = resourceMap.getString("localFileNotFoundDialog.title");
            String message = resourceMap.getString("localFileNotFoundDialog.message", file.getPath());
            JOptionPane.showMessageDialog(getRootComponent(), message, title, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // On Windows a mounted path longer than 255 characters may not open. For example, a
        // 300-character path makes the user confirm first, and anything but OK aborts.
        if (Platform.isWindows()) {
            int length = file.getPath().length();
            int maxLength = 255;
            if (length > maxLength) {
                String title = resourceMap.getString("maxPathLengthExceededDialog.title", maxLength);
                String message = resourceMap.getString("maxPathLengthExceededDialog.message", maxLength);
                int result = JOptionPane.showConfirmDialog(getRootComponent(),
                    message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.OK_OPTION) {
                    return;
                }
            }
        }

        logger.debug("Trying to open local mounted file for path {}", file);
        opener.open(file);
    }

    /**
     * Maps a repository element to its file under the local mount point. A null reference, an
     * element without paths and a blank mount point all throw IllegalArgumentException.
     */
    protected File getLocalMountedFile(ElementReference reference) {
        if (reference == null) {
            throw new IllegalArgumentException("Reference must not be null to calculate the local path");
        }
        List<ObjectPath> paths = getRemoteService().getPaths(reference);
        if (CollectionUtils.isEmpty(paths)) {
            throw new IllegalArgumentException("The reference is unfiled and has no path");
        }

        ObjectPath primaryPath = paths.get(0);
        // OBSERVE: Only use the first found path to resolve the local file,
        // multifiled elements can have several paths and therefore several local mount points

        String mountPoint = getLocalMountPoint();
        if (StringUtils.isBlank(mountPoint)) {
            throw new IllegalArgumentException("No valid mount point was provided");
        }
        // The mount point root path is removed from the repository path, so the remainder resolves
        // below the local mount point directory.
        ObjectPath mountPath = new ObjectPath(getLocalMountPointRootPath());
        primaryPath = primaryPath.removeRoot(mountPath);

        return new File(mountPoint, primaryPath.toPathString());
    }

    public boolean isOpenLocalEnabled() {
        if (isOffline()) {
            return false;
        }
        // Opening locally applies only to a single selected element.
        if (isMultiSelection()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        return isOpenLocalEnabled(reference);
    }

    /**
     * Requires being online, a reference, a configured mount point, and that the action context
     * does not disable "openLocal" for it.
     */
    protected boolean isOpenLocalEnabled(ElementReference reference) {
        if (isOffline()) {
            return false;
        }
        if (reference == null) {
            return false;
        }
        if (StringUtils.isBlank(getLocalMountPoint())) {
            return false;
        }
        if (getActionContext().isDisabled("openLocal", reference)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "openExternalEnabled")
    public void openExternal() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        openExternal(reference);
    }

    /**
     * Opens the specified document with the external editor for editing.
     *
     * @param reference
     *            the reference
     */
    public void openExternal(DocumentReference reference) {
        if (reference == null) {
            return;
        }
        // Without an external editor, or when it is not available for the document, this does
        // nothing.
        if (externalDocumentEditor == null) {
            return;
        }

        if (externalDocumentEditor.isAvailable(reference)) {
            externalDocumentEditor.edit(reference);
        }
    }

    public boolean isOpenExternalEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        return isOpenExternalEnabled(reference);
    }

    protected boolean isOpenExternalEnabled(DocumentReference reference) {
        if (isOffline()) {
            return false;
        }
        if (reference == null) {
            return false;
        }
        // Checked-out documents are never offered for external editing.
        if (reference.isCheckedOut()) {
            return false;
        }
        if (externalDocumentEditor == null || !externalDocumentEditor.isAvailable(reference)) {
            return false;
        }
        if (getActionContext().isDisabled("openExternal", reference)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "openWindowEnabled")
    public void openWindow() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        WindowRegistry registry = getApplication().getWindowRegistry();
        // When no further window may be created, this returns without feedback.
        if (!registry.canCreate()) {
            return;
        }
        registry.create().showPage("repositoryExplorerPage", reference);
    }

    public boolean isOpenWindowEnabled() {
        if (isOffline()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return false;
        }
        if (!getApplication().getWindowRegistry().canCreate()) {
            return false;
        }
        if (getActionContext().isDisabled("openWindow", reference)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "searchEnabled")
    public void search() {
        // Not implemented yet
    }

    public boolean isSearchEnabled() {
        return false;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "resetRootEnabled")
    public void resetRoot() {
        setRoot();
    }

    public boolean isResetRootEnabled() {
        if (isOffline()) {
            return false;
        }
        // Resetting the root does not depend on the selection, so the action context is asked with
        // no reference.
        if (getActionContext().isDisabled("resetRoot", null)) {
            return false;
        }
        return true;
    }

    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "folderAsRootEnabled")
    public void setFolderAsRoot() {
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }

        // The folder becomes the root before the pin event is published, so listeners see the new
        // root.
        setRoot(reference, null);
        publishEvent(new PinFolderEvent(this, reference, true));
    }

    public boolean isFolderAsRootEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return false;
        }
        if (getActionContext().isDisabled("setFolderAsRoot", reference)) {
            return false;
        }
        return true;
    }
}
