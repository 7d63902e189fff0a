package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.SearchRootContextEvent;
import at.faw.alfresco.ezuno.application.external.editor.DocumentEditor;
import at.faw.alfresco.ezuno.application.ui.dialogs.GeoPositionDialog;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingHighlightStrategy;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.integration.DriveRegistry;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateQuery;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.swing.XTreeTable;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import javax.swing.JFileChooser;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

    /**
     * context and marker are transient, so a serialized copy keeps only the proposed flag and both
     * references come back null.
     */
    public static class RootChangedEvent extends ActionApplicationEvent {

        private static final long serialVersionUID = 1L;

        private transient FolderReference context;
        private transient ElementReference marker;
        private boolean proposed;

        public RootChangedEvent(EventSource source, FolderReference context, ElementReference marker, boolean proposed) {
            super(source);
            this.context = context;
            this.marker = marker;
            this.proposed = proposed;
        }

        public boolean isProposed() {
            return proposed;
        }

        public FolderReference getContext() {
            return context;
        }

        public ElementReference getMarker() {
            return marker;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);

    public static final String FORM_ID = "explorerForm";

    private static final String ACTION_EXTRACT_ATTACHMENTS = "aeim.extract.attachments";

    private RepositoryTreeNode rootNode;
    private RemoteService remoteService;
    private DesktopService desktopService;
    private XTreeTable tree;
    private boolean rootVisible;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes (30 MiB).
     */
    private long maxConfirmedFileSize = 30L * 1024L * 1024L;
    private OpenOptionRegistry openOptionRegistry = new OpenOptionRegistry();
    private JFileChooser fileChooser;
    private String topRootFolderPath;
    private RepositoryTreeNode topRootNode;
    private DocumentEditor externalDocumentEditor;
    private String localMountPoint;
    private String localMountPointRootPath;
    private boolean filteringEnabled = false;
    private boolean filingFilesEnabled = false;
    private boolean filingFoldersEnabled = false;
    private boolean linkingEnabled = false;
    private boolean sendCommandEnabled = true;
    private boolean quickCheckOutInEnabled = true;
    private boolean quickCheckOutInFolderEnabled = false;
    private Pattern quickCheckOutInFolderPattern;
    private boolean quickEditingEnabled = true;
    private boolean uploadChangedMimeType = true;
    private boolean refreshOnExpand = true;
    private LinkService linkService;
    private Settings settings;
    private FileFilter hiddenFileFilter;
    private ElementReferenceLabelProvider labelProvider;
    private StampBuilder stampBuilder;
    private boolean reloadTemplates = true;
    private boolean restored;
    private DriveRegistry driveRegistry;
    private GeoPositionDialog geoPositionDialog;
    private boolean showLoadStatus = true;
    private boolean showMapEnabled = true;
    private MarkingHighlightStrategy markingHighlightStrategy;
    private Setting viewStateSetting;
    private OpenFolderOption openFolderOption = OpenFolderOption.ROOT;

    public void setOpenFolderOption(OpenFolderOption openFolderOption) {
        this.openFolderOption = openFolderOption;
    }

    public OpenFolderOption getOpenFolderOption() {
        return openFolderOption;
    }

    public void setViewStateSetting(Setting viewStateSetting) {
        this.viewStateSetting = viewStateSetting;
    }

    public Setting getViewStateSetting() {
        return viewStateSetting;
    }

    @Required
    public void setDriveRegistry(DriveRegistry driveRegistry) {
        this.driveRegistry = driveRegistry;
    }

    protected DriveRegistry getDriveRegistry() {
        return driveRegistry;
    }

    public boolean isRestored() {
        return restored;
    }

    protected void setRestored(boolean restored) {
        this.restored = restored;
    }

    public void setShowLoadStatus(boolean showLoadStatus) {
        this.showLoadStatus = showLoadStatus;
    }

    public boolean isShowLoadStatus() {
        return showLoadStatus;
    }

    @Required
    public void setStampBuilder(StampBuilder stampBuilder) {
        this.stampBuilder = stampBuilder;
    }

    protected StampBuilder getStampBuilder() {
        return stampBuilder;
    }

    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    protected Settings getSettings() {
        return settings;
    }

    @Required
    public void setLabelProvider(ElementReferenceLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public ElementReferenceLabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * The flag tells whether an option is offered as an "open with" choice. For example, QUICKEDIT
     * is and EDIT is not.
     */
    public static enum OpenOption {
        EDIT(false),
        OPENINTERNAL(true),
        OPENLOCAL(true),
        OPENEXTERNAL(false),
        QUICKVIEW(true),
        QUICKEDIT(true),
        QUICKCHECKOUT(true),
        CHECKOUT(true),
        OPENREMOTE(false),
        EDITREMOTE(false),
        PREVIEW(false),
        CANCEL(true);
        private boolean openWithSupported;

        OpenOption(boolean openWithSupported) {
            this.openWithSupported = openWithSupported;
        }

        public boolean isOpenWithSupported() {
            return openWithSupported;
        }
    }

    public static enum OpenFolderOption {
        EXPAND, ROOT
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.filteringEnabled = filteringEnabled;
    }

    public boolean isFilteringEnabled() {
        return filteringEnabled;
    }

    public void setFilingFilesEnabled(boolean filingFilesEnabled) {
        this.filingFilesEnabled = filingFilesEnabled;
    }

    public boolean isFilingFilesEnabled() {
        return filingFilesEnabled;
    }

    public void setFilingFoldersEnabled(boolean filingFoldersEnabled) {
        this.filingFoldersEnabled = filingFoldersEnabled;
    }

    public boolean isFilingFoldersEnabled() {
        return filingFoldersEnabled;
    }

    /**
     * True if filing either files or folders is enabled.
     */
    public boolean isFilingEnabled() {
        return isFilingFilesEnabled() || isFilingFoldersEnabled();
    }

    public void setLinkingEnabled(boolean linkingEnabled) {
        this.linkingEnabled = linkingEnabled;
    }

    public boolean isLinkingEnabled() {
        return linkingEnabled;
    }

    public void setQuickCheckOutInEnabled(boolean quickCheckOutInEnabled) {
        this.quickCheckOutInEnabled = quickCheckOutInEnabled;
    }

    public boolean isQuickCheckOutInEnabled() {
        return quickCheckOutInEnabled;
    }

    public void setQuickCheckOutInFolderEnabled(boolean quickCheckOutInFolderEnabled) {
        this.quickCheckOutInFolderEnabled = quickCheckOutInFolderEnabled;
    }

    public boolean isQuickCheckOutInFolderEnabled() {
        return quickCheckOutInFolderEnabled;
    }

    public void setQuickCheckOutInFolderPattern(Pattern quickCheckOutInFolderPattern) {
        this.quickCheckOutInFolderPattern = quickCheckOutInFolderPattern;
    }

    public Pattern getQuickCheckOutInFolderPattern() {
        return quickCheckOutInFolderPattern;
    }

    public void setQuickEditingEnabled(boolean quickEditingEnabled) {
        this.quickEditingEnabled = quickEditingEnabled;
    }

    public boolean isQuickEditingEnabled() {
        return quickEditingEnabled;
    }

    public void setUploadChangedMimeType(boolean uploadChangedMimeType) {
        this.uploadChangedMimeType = uploadChangedMimeType;
    }

    public boolean isUploadChangedMimeType() {
        return uploadChangedMimeType;
    }

    public void setOpenOptionRegistry(OpenOptionRegistry openOptionRegistry) {
        this.openOptionRegistry = openOptionRegistry;
    }

    /**
     * Applies to the registry held at the time of the call. A later setOpenOptionRegistry replaces
     * that registry, so this must be called after it.
     */
    public void setOpenOptionRegistryConfiguration(String openOptionRegistryConfiguration) {
        openOptionRegistry.setConfiguration(openOptionRegistryConfiguration);
    }

    public void setMarkingHighlightStrategy(MarkingHighlightStrategy markingHighlightStrategy) {
        this.markingHighlightStrategy = markingHighlightStrategy;
    }

    public MarkingHighlightStrategy getMarkingHighlightStrategy() {
        return markingHighlightStrategy;
    }

    public void setLocalMountPoint(String localMountPoint) {
        this.localMountPoint = localMountPoint;
    }

    protected String getLocalMountPoint() {
        return localMountPoint;
    }

    public void setLocalMountPointRootPath(String localMountPointRootPath) {
        this.localMountPointRootPath = localMountPointRootPath;
    }

    protected String getLocalMountPointRootPath() {
        return localMountPointRootPath;
    }

    protected FileFilter getHiddenFileFilter() {
        return hiddenFileFilter;
    }

    @Required
    public void setHiddenFileFilter(FileFilter hiddenFileFilter) {
        this.hiddenFileFilter = hiddenFileFilter;
    }

    public void setExternalDocumentEditor(DocumentEditor externalDocumentEditor) {
        this.externalDocumentEditor = externalDocumentEditor;
    }

    public void setTopRootFolderPath(String topRootFolderPath) {
        this.topRootFolderPath = topRootFolderPath;
    }

    protected String getTopRootFolderPath() {
        return topRootFolderPath;
    }

    @Required
    public void setLinkService(LinkService linkService) {
        this.linkService = linkService;
    }

    protected LinkService getLinkService() {
        return linkService;
    }

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    public RemoteService getRemoteService() {
        return remoteService;
    }

    @Required
    public void setDesktopService(DesktopService desktopService) {
        this.desktopService = desktopService;
    }

    protected DesktopService getDesktopService() {
        return desktopService;
    }

    public void setMaxConfirmedFileSize(long maxConfirmedFileSize) {
        this.maxConfirmedFileSize = maxConfirmedFileSize;
    }

    public long getMaxConfirmedFileSize() {
        return maxConfirmedFileSize;
    }

    public void setSendCommandEnabled(boolean sendCommandEnabled) {
        this.sendCommandEnabled = sendCommandEnabled;
    }

    protected boolean isSendCommandEnabled() {
        return sendCommandEnabled;
    }

    public void setGeoPositionDialog(GeoPositionDialog geoPositionDialog) {
        this.geoPositionDialog = geoPositionDialog;
    }

    public GeoPositionDialog getGeoPositionDialog() {
        return geoPositionDialog;
    }

    public void setShowMapEnabled(boolean showMapEnabled) {
        this.showMapEnabled = showMapEnabled;
    }

    public boolean isShowMapEnabled() {
        return showMapEnabled;
    }

    /**
     * Does nothing before the tree exists or while it already has focus.
     */
    protected void requestFocus() {
        if (tree != null && !tree.hasFocus()) {
            tree.requestFocus(false);
        }
    }

    public void setRefreshOnExpand(boolean refreshOnExpand) {
        this.refreshOnExpand = refreshOnExpand;
    }

    public boolean isRefreshOnExpand() {
        return refreshOnExpand;
    }

    public void refresh() {
        refresh(true);
    }

    /**
     * Editability and action state are updated before the offline check, so going offline still
     * locks editing and refreshes actions while the tree content is left as it is.
     */
    public void refresh(boolean reload) {
        if (isControlCreated()) {
            tree.setEditable(!isOffline());
            ActionSupport.fireActionsChanged(this);
            if (!isOffline()) {
                // A missing root forces a full load even when reload is false; otherwise the call
                // only repaints.
                if (reload || getRootNode() == null) {
                    restoreColumns();
                    RepositoryTreeNode rootNode = getRootNode();
                    // The root is chosen in order: the current root (reloaded), else the folder
                    // saved in settings, else the top root. Only a newly chosen root goes through
                    // updateRootNode, so only that path publishes root events and persists the id.
                    if (rootNode == null) {
                        rootNode = getPersistentRootFolder();
                        if (rootNode == null) {
                            rootNode = getTopRootNode();
                        }
                        rootNode = updateRootNode(rootNode);
                    } else {
                        rootNode.reload();
                    }
                    RepositoryTreeModel model = getTreeModel();
                    model.setRoot(rootNode);
                    // A root with exactly one child gets that child expanded, so the user does not
                    // have to open a single entry by hand.
                    if (rootNode != null && rootNode.getChildCount() == 1) {
                        Node<ElementReference> child = rootNode.getFirstChild();
                        tree.expandPath(child.getTreePath());
                    }
                } else {
                    tree.revalidate();
                    tree.repaint();
                }
            }
        }
    }

    /**
     * Loaded once and cached. Later changes to topRootFolderPath do not affect a node that is
     * already cached.
     */
    protected RepositoryTreeNode getTopRootNode() {
        if (topRootNode == null) {
            topRootNode = loadTopRootNode();
        }
        return topRootNode;
    }

    /**
     * The configured path is used only if it exists on the server and is a folder. In every other
     * case the server root is used.
     */
    protected RepositoryTreeNode loadTopRootNode() {
        FolderReference root = null;
        ObjectPath path = ObjectPath.trimToNull(getTopRootFolderPath());
        if (path != null) {
            ElementReference reference = remoteService.exists(path);
            if (reference instanceof FolderReference) {
                root = (FolderReference) reference;
            }
        }
        if (root == null) {
            root = remoteService.getRoot();
        }
        return new RepositoryTreeNode(root);
    }

    protected RepositoryTreeNode getRootNode() {
        return rootNode;
    }

    public FolderReference getRootReference() {
        return NodeUtils.getFolderReference(getRootNode());
    }

    /**
     * Offline state, a null path, or a path that does not resolve to a folder leaves the root
     * unchanged.
     */
    public void setRoot(ObjectPath path) {
        if (isControlCreated()) {
            if (isOffline()) {
                // do nothing
            } else if (path == null) {
                // ignore
            } else {
                FolderReference reference = NodeUtils.getReference(remoteService, FolderReference.class, path);
                if (reference != null) {
                    setRoot(reference, null);
                }
            }
        }
    }

    public void setRoot() {
        RepositoryTreeNode node = getTopRootNode();
        setRoot(NodeUtils.getFolderReference(node), null);
    }

    /**
     * Null references and calls made before the control exists are ignored. Afterwards refresh()
     * reloads the node installed here.
     */
    public void setRoot(FolderReference reference, ElementReference marker) {
        if (reference != null && isControlCreated()) {
            if (isOffline()) {
                // do nothing
            } else {
                // Editing is cancelled first, so a pending cell edit is not applied against the
                // tree of the old root.
                getTree().cancelEditing();
                if (reference instanceof SearchReference) {
                    SearchReference searchReference = (SearchReference) reference;
                    // A search reference without a query is fetched again by identity. Any other
                    // folder without a path is fetched again the same way.
                    if (searchReference.getQuery() == null) {
                        reference = (FolderReference) remoteService.getElementById(searchReference.getIdentity(), true);
                    }
                } else {
                    ObjectPath path = reference.getPath();
                    if (path == null) {
                        reference = (FolderReference) remoteService.getElementById(reference.getIdentity(), true);
                    }
                }
                // A root outside the configured top folder is replaced by the top root, but the
                // marker is still applied to it.
                RepositoryTreeNode rootNode = isValidRoot(reference) ? new RepositoryTreeNode(reference) : getTopRootNode();
                rootNode.setMarker(marker);
                rootNode = updateRootNode(rootNode);
                refresh();
            }
        }
    }

    /**
     * Returns true when there is nothing to restrict: a null or virtual reference, or no top
     * folder path configured. Otherwise the reference must be the current path, or lie under the
     * top folder. Any path passes when the top folder is the absolute root. The absolute root
     * itself is rejected under a narrower top folder.
     */
    protected boolean isValidRoot(FolderReference reference) {
        if (reference == null) {
            return true;
        }
        if (reference.isVirtual()) {
            return true;
        }
        ObjectPath rootPath = ObjectPath.trimToNull(getTopRootFolderPath());
        if (rootPath == null) {
            return true;
        }
        ObjectPath path = reference.getPath();
        // either
        // ... current or
        // ... rootPath is the absolute root or
        if (path.isCurrent() || rootPath.isRoot()) {
            return true;
        }
        // ... reference is the absolute root
        if (path.isRoot()) {
            return false;
        }
        // or rootPath is a part of the reference's path
        return rootPath.isRootOf(path);
    }

    /**
     * The previous root is stopped before it is replaced. Virtual roots are not saved, so the
     * setting keeps the last real folder. The search context event is published before the root
     * change event, and this event always has proposed set to false.
     */
    protected RepositoryTreeNode updateRootNode(RepositoryTreeNode rootNode) {
        if (this.rootNode != null) {
            this.rootNode.stop();
        }
        this.rootNode = rootNode;
        FolderReference reference = NodeUtils.getFolderReference(rootNode);
        boolean virtual = reference.isVirtual();
        if (!virtual) {
            setPersistentRootFolder(rootNode);
        }
        SearchRootContext context = getSearchRootContext(reference);
        publishEvent(new SearchRootContextEvent(this, context));
        publishEvent(new RootChangedEvent(this, reference, rootNode.getMarker(), false));
        return rootNode;
    }

    public SearchRootContext getSearchRootContext() {
        return getSearchRootContext(getRootReference());
    }

    /**
     * A folder's search root, when it has one, takes the place of the folder itself. A null
     * reference yields an empty context with no root and no label.
     */
    public SearchRootContext getSearchRootContext(FolderReference reference) {
        SearchRootContext context = new SearchRootContext();
        if (reference != null) {
            FolderReference searchRoot = reference.getSearchRoot();
            if (searchRoot != null) {
                reference = searchRoot;
            }
            context.setRoot(reference);
            context.setDisplayName(getLabelProvider().getLabel(reference));
        }
        return context;
    }

    /**
     * Loads at most once while the flag is set. The flag is cleared in finally, so a failed load
     * is not retried here. The result is discarded and the query runs with caching on.
     */
    protected void reloadTemplates() {
        if (reloadTemplates) {
            try {
                loadTemplates(false);
            } finally {
                reloadTemplates = false;
            }
        }
    }

    /**
     * reload=false allows cached results and reload=true bypasses the cache. Only one folder level
     * is queried and folders are excluded. A failure is logged and returns an empty list instead
     * of throwing.
     */
    protected List<Template> loadTemplates(boolean reload) {
        try {
            TemplateQuery query = new TemplateQuery();
            query.setRecursive(false);
            query.setFolders(false);
            query.setCache(!reload);
            return remoteService.getTemplates(query);
        } catch (Exception e) {
            logger.warn("Failed to load templates caused by: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /**
     * Returns null for a blank id, an element that no longer exists, or any exception while
     * loading. A non-folder element fails the cast, so it lands in the catch and also gives null.
     */
    protected RepositoryTreeNode getPersistentRootFolder() {
        Setting setting = getSettings().getSetting("setting.application.page.repositoryexplorer.node.root");
        String rootNodeId = setting.getValue();
        if (StringUtils.isNotBlank(rootNodeId)) {
            try {
                FolderReference reference = (FolderReference) remoteService.getElementById(Identity.create(rootNodeId), true);
                if (reference == null) {
                    return null;
                }
                return new RepositoryTreeNode(reference);
            } catch (Exception e) {
                logger.warn("Error loading persistent root folder for id \"{}\" caused by {}", rootNodeId, e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * The element's identity string is stored. A null node or a node without a user object clears
     * the setting.
     */
    protected void setPersistentRootFolder(RepositoryTreeNode node) {
        Setting setting = getSettings().getSetting("setting.application.page.repositoryexplorer.node.root");
        if (node != null) {
            ElementReference reference = node.getUserObject();
            if (reference != null) {
                String rootNodeId = reference.getIdentity().getIdentity();
                setting.setValue(rootNodeId);
                return;
            }
        }
        setting.setValue(null);
    }

    /**
     * A row outside the tree, or a tree with no rows, is treated like no selection.
     */
    protected TreePath getSelectionTargetPath(int row, boolean fallbackToRoot) {
        if (row >= 0 && row < tree.getRowCount() && tree.getRowCount() != 0) {
            TreePath path = tree.getPathForRow(row);
            return getSelectionTargetPath(path, fallbackToRoot);
        }
        return getSelectionTargetPath(null, fallbackToRoot);
    }

    protected TreePath getSelectionTargetPath(boolean fallbackToRoot) {
        TreePath path = tree.getTreeSelectionModel().getSelectionPath();
        return getSelectionTargetPath(path, fallbackToRoot);
    }

    /**
     * Without a path, the model root is used only when fallbackToRoot is set and a root exists.
     * Otherwise this can return null.
     */
    protected TreePath getSelectionTargetPath(TreePath path, boolean fallbackToRoot) {
        if (path == null && fallbackToRoot) {
            Object root = tree.getTreeTableModel().getRoot();
            if (root != null) {
                return new TreePath(root);
            }
        }
        return path;
    }

    /**
     * A path whose element is not a folder is moved to its parent once; it does not climb further.
     */
    protected TreePath getAncestorFolderPath(TreePath path) {
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null && path != null) {
            path = path.getParentPath();
        }
        return path;
    }

    protected TreePath[] getSelectionTargetPaths() {
        return tree.getTreeSelectionModel().getSelectionPaths();
    }

    @Override
    public ElementReference[] getSelection() {
        TreePath[] paths = getSelectionTargetPaths();
        return NodeUtils.getReferences(paths);
    }

    @Override
    public ElementReference getPrimarySelection() {
        TreePath path = getSelectionTargetPath(true);
        return NodeUtils.getReference(path);
    }

    /**
     * A new chooser is made on every call so no state carries over except the last directory. On
     * the first call the directory is null, so JFileChooser opens in its default directory.
     */
    protected JFileChooser getFileChooser() {
        File directory = null;
        if (fileChooser != null) {
            directory = fileChooser.getCurrentDirectory();
        }
        fileChooser = new JFileChooser(directory);
        return fileChooser;
    }

}
