/*
 * Builds a Swing tree-table view of a remote repository and drives most of what a user can do with
 * its elements: open, preview, check out and in, quick edit, upload, download, copy and move,
 * links, mail, markings and remote pages. Folder children are fetched lazily by RepositoryTreeNode
 * and shown through RepositoryTreeModel. Actions read the tree selection through
 * getSelectionTargetPath(s) and either call the RemoteService directly or return a
 * FileMetricsProgressTask for background work; each action has a matching is...Enabled method.
 * Results come back as element events sent through publishLocalEvent: handleEvent and TreeSync
 * update the matching nodes here first, and the event is then broadcast to other views. The root
 * is chosen in refresh and setRoot, stored in a setting, and announced with RootChangedEvent and
 * SearchRootContextEvent. Most methods do nothing, or need the tree field, until createControl has
 * run.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.AbstractActionRegistryContext;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.EnablementAction;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceSelectionEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.NavigateEvent;
import at.faw.alfresco.ezuno.application.events.PathSelectionEvent;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.events.SearchRootContextEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.application.external.editor.DocumentEditor;
import at.faw.alfresco.ezuno.application.tasks.AddAspectTask;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.tasks.LoadDocumentsTask;
import at.faw.alfresco.ezuno.application.tasks.PreviewDocumentTask;
import at.faw.alfresco.ezuno.application.tasks.UpdatePropertiesTask;
import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.components.tag.DocumentTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.ElementTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.ElementTypeTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.FolderTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagControl;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagTableCellRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagTreeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.dialogs.GeoPositionDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.PersonSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.PropertiesDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.Result;
import at.faw.alfresco.ezuno.application.ui.dialogs.SaveAsDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.SearchElementDialog;
import at.faw.alfresco.ezuno.application.ui.dialogs.TemplateSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.dnd.AbstractReferenceTreeTransferHandler;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.dnd.ElementReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.RetargetMode;
import at.faw.alfresco.ezuno.application.ui.dnd.TreePathReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.TreeTableExpandDropHandler;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.geo.GeoSupport;
import at.faw.alfresco.ezuno.application.ui.pages.DefaultPageInputMap;
import at.faw.alfresco.ezuno.application.ui.pages.ScriptPage;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingHighlightStrategy;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingHighlighter;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingPainter;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingsPainter;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.PropertyQueryReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SearchReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.table.ByteCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.MimeTypeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.SearchScoreCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.TextCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.TypeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.properties.AbstractSortablePropertyTreeTableModel;
import at.faw.alfresco.ezuno.application.ui.table.properties.NodePropertyFilterator;
import at.faw.alfresco.ezuno.application.ui.table.properties.TableProperty;
import at.faw.alfresco.ezuno.application.ui.table.properties.TablePropertySupport;
import at.faw.alfresco.ezuno.application.ui.tree.LazyMutableTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.SortableLazyTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.application.ui.tree.XTreeTableCellEditor;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.common.adapter.BaseFileNameValueAdapter;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.filter.TermMatcher;
import at.faw.alfresco.ezuno.common.mail.SimpleMimeMailMessage;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeDataComparator;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.common.tree.NodeVisitor;
import at.faw.alfresco.ezuno.integration.Drive;
import at.faw.alfresco.ezuno.integration.DriveMapping;
import at.faw.alfresco.ezuno.integration.DriveRegistry;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageFetchTask;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorAdapter;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.paging.ValueAdapter;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceComparators;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.LinkType;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.MarkingComparator;
import at.faw.alfresco.ezuno.model.remote.MimeTypes;
import at.faw.alfresco.ezuno.model.remote.Model;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.RepositorySupport;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.model.remote.SimpleWorkflow;
import at.faw.alfresco.ezuno.model.remote.SimpleWorkflowStep;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateQuery;
import at.faw.alfresco.ezuno.model.template.TemplateScope;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.service.TargetOption;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.alfresco.ezuno.sync.SyncState;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;
import at.faw.swing.OverlayIcon;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XDynamicMenu;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XLoadingMenu;
import at.faw.swing.XMenu;
import at.faw.swing.XMenuComponent;
import at.faw.swing.XPopupMenuButton;
import at.faw.swing.XSearchField;
import at.faw.swing.XTreeTable;
import at.faw.swing.XTreeTableSorter;
import at.faw.swing.model.Cell;
import at.faw.swing.model.Feature;
import at.faw.swing.model.Value;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.Matchers;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import net.lingala.zip4j.ZipFile;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jxmapviewer.viewer.GeoPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Provides a view for repository elements offering an overview and basic editing and navigation
 * functionality.  
 * <p>
 * Tree view of the repository that opens documents and folders and offers the related actions.
 * Most actions are disabled offline.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth" )
public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

    /**
     * Event that updateRootNode publishes each time the tree root is replaced. It carries the new
     * root folder and the element to select once that root has loaded. Every instance created in
     * this class passes false for proposed.
     */
    public static class RootChangedEvent extends ActionApplicationEvent {

        private static final long serialVersionUID = 1L;

        /**
         * Both references are transient, so they are not serialized with the event; a deserialized
         * copy holds null in both and keeps only the proposed flag.
         */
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

    /**
     * Same text as the form id that edit() hands to PropertiesDialog when it opens the property
     * editor for the selection.
     */
    public static final String FORM_ID = "explorerForm";

    private static final String ACTION_EXTRACT_ATTACHMENTS = "aeim.extract.attachments";

    /**
     * Current tree root. Only updateRootNode replaces it, and it stops the outgoing node first so
     * that node's pending load ends before the swap.
     */
    private RepositoryTreeNode rootNode;
    private RemoteService remoteService;
    private DesktopService desktopService;
    // Tree
    private XTreeTable tree;
    private boolean rootVisible;
    /**
     * Default is 30 × 1024 × 1024 = 31457280 bytes. Files up to this size open without asking,
     * documents up to it can be attached to mails, and the same limit is handed to the
     * drag-and-drop transfer handler.
     */
    private long maxConfirmedFileSize = 30L * 1024L * 1024L;
    /**
     * Decides which OpenOption values are offered for a document. Its constructor leaves every
     * option disabled and invisible until a configuration enables some of them.
     */
    private OpenOptionRegistry openOptionRegistry = new OpenOptionRegistry();
    /**
     * Chooser from the previous file dialog. getFileChooser builds a new one on each call and only
     * takes over this one's current directory.
     */
    private JFileChooser fileChooser;
    /**
     * Optional repository path used twice: it picks the default root in loadTopRootNode, and
     * isValidRoot keeps any later root inside it.
     */
    private String topRootFolderPath;
    /**
     * Cached result of loadTopRootNode; it is filled on first use and then reused by refresh,
     * setRoot() and the REMOVE handling in TreeSync.
     */
    private RepositoryTreeNode topRootNode;
    private DocumentEditor externalDocumentEditor;
    /**
     * Local directory under which repository paths are mounted. While it is blank, OPENLOCAL is
     * never offered and openLocal cannot resolve a file.
     */
    private String localMountPoint;
    /**
     * Repository path that getLocalMountedFile strips from the front of an element's path before
     * appending the rest under the mount point.
     */
    private String localMountPointRootPath;
    private boolean filteringEnabled = false;
    private boolean filingFilesEnabled = false;
    private boolean filingFoldersEnabled = false;
    private boolean linkingEnabled = false;
    private boolean sendCommandEnabled = true;
    private boolean quickCheckOutInEnabled = true;
    private boolean quickCheckOutInFolderEnabled = false;
    /**
     * When set, a folder may be quick checked out only if its whole path string matches this
     * pattern. With null, every folder passes, provided folder quick check-out is switched on.
     */
    private Pattern quickCheckOutInFolderPattern;
    private boolean quickEditingEnabled = true;
    private boolean uploadChangedMimeType = true;
    /**
     * When true, expanding a node reloads it first. onUpdate switches it off while it re-expands
     * descendants, so those re-expansions do not each start a reload, and restores it afterwards.
     */
    private boolean refreshOnExpand = true;
    private LinkService linkService;
    private Settings settings;
    private FileFilter hiddenFileFilter;
    private ElementReferenceLabelProvider labelProvider;
    private StampBuilder stampBuilder;
    /**
     * True at start and after a templates folder is shown. The next child fetch reloads templates
     * without the cache and clears the flag, whatever the outcome.
     */
    private boolean reloadTemplates = true;
    /**
     * Set by restoreColumns before it loads, so saved columns are read at most once per view, even
     * when that attempt fails.
     */
    private boolean restored;
    private DriveRegistry driveRegistry;
    private GeoPositionDialog geoPositionDialog;
    private boolean showLoadStatus = true;
    private boolean showMapEnabled = true;
    private MarkingHighlightStrategy markingHighlightStrategy;
    /**
     * Setting holding the saved column layout; restoreColumns reads it and addColumn and
     * restoreColumns write the current layout back into it.
     */
    private Setting viewStateSetting;
    /**
     * ROOT makes opening a folder turn it into the new root; EXPAND toggles the folder open or
     * closed in place. A null value behaves like ROOT.
     */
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
         * Whether the option may be listed in the Open With dialog. getAvailableOpenOptions drops
         * the false ones, namely EDIT, OPENEXTERNAL, OPENREMOTE, EDITREMOTE and PREVIEW, when it
         * is asked for Open With.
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
     * Writes into whichever registry is current when called. If setOpenOptionRegistry runs
     * afterwards, the new registry replaces this one and the configuration given here is lost, so
     * the order of the two setters matters.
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
     * A null tree means createControl has not run yet. The request is skipped when the tree
     * already has focus, so clicking does not fire redundant focus changes.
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
     * Does nothing before the control exists. Editing and the enabled state of actions always
     * follow the connection state; offline the tree keeps its current nodes untouched. Online,
     * reload=true or a missing root installs a root and hands it to the model, which starts
     * loading it; reload=false with a root already present only repaints.
     */
    public void refresh(boolean reload) {
        if (isControlCreated()) {
            tree.setEditable(!isOffline());
            ActionSupport.fireActionsChanged(this);
            if (!isOffline()) {
                if (reload || getRootNode() == null) {
                    // Columns are restored before the root reaches the model because fetch asks
                    // for the property types of the current columns, so children loaded afterwards
                    // already carry values for restored columns.
                    restoreColumns();
                    RepositoryTreeNode rootNode = getRootNode();
                    if (rootNode == null) {
                        // Without a current root, the folder stored in the settings is tried
                        // first; when there is none, or it cannot be loaded, the top root is used
                        // instead.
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
                    // When the root has exactly one child at this point, that child is expanded,
                    // so a single folder level below the root is not left collapsed.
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
     * Loads the top root on first use only; later calls return the cached node, even if the remote
     * element has changed since.
     */
    protected RepositoryTreeNode getTopRootNode() {
        if (topRootNode == null) {
            topRootNode = loadTopRootNode();
        }
        return topRootNode;
    }

    /**
     * Uses the configured top path when it exists remotely and is a folder. A blank path, a
     * missing element or a document at that path all fall back to the repository root returned by
     * the remote service.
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
     * Resolves the path to a folder and makes it the root without a marker. Before the control
     * exists, when offline, for a null path, or when no folder is found for the path, nothing
     * happens.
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

    /**
     * Returns to the top root, clearing any marker; resetRoot and TreeSync's root removal both end
     * up here.
     */
    public void setRoot() {
        RepositoryTreeNode node = getTopRootNode();
        setRoot(NodeUtils.getFolderReference(node), null);
    }

    /**
     * Ignored for null, before the control exists, or offline. Otherwise any cell edit is
     * cancelled, incomplete references are reloaded, the reference is checked against the allowed
     * area and the node becomes root through updateRootNode. refresh() then reloads it and hands
     * it to the model; the marker is selected once its children arrive.
     */
    public void setRoot(FolderReference reference, ElementReference marker) {
        if (reference != null && isControlCreated()) {
            if (isOffline()) {
                // do nothing
            } else {
                getTree().cancelEditing();
                // A search folder without its query, or any other folder without a path, is
                // fetched again by identity so the root carries the data that later checks such as
                // isValidRoot read.
                if (reference instanceof SearchReference) {
                    SearchReference searchReference = (SearchReference) reference;
                    if (searchReference.getQuery() == null) {
                        reference = (FolderReference) remoteService.getElementById(searchReference.getIdentity(), true);
                    }
                } else {
                    ObjectPath path = reference.getPath();
                    if (path == null) {
                        reference = (FolderReference) remoteService.getElementById(reference.getIdentity(), true);
                    }
                }
                // A folder outside the allowed area is replaced by the top root, so the marker is
                // then looked for under the top root instead.
                RepositoryTreeNode rootNode = isValidRoot(reference) ? new RepositoryTreeNode(reference) : getTopRootNode();
                rootNode.setMarker(marker);
                rootNode = updateRootNode(rootNode);
                refresh();
            }
        }
    }

    /**
     * Null references, virtual roots such as search results, and every folder when no top path is
     * configured are accepted. Otherwise a folder is accepted when its path is current, when the
     * top path is the absolute root, or when the top path is root of it; the absolute root itself
     * is rejected under a narrower top path.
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
     * Virtual roots are not stored as the startup root, so a search result is never reopened at
     * startup; real folders are written to the setting at once. The reference is read without a
     * null check, so the node must carry a folder. Both events are published before refresh loads
     * the node.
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
     * A folder's own search root, when set, is used in its place; search() clears it on virtual
     * result roots so those are used directly. A null reference gives an empty context with no
     * root or display name.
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
     * is not retried here. The result is discarded and the query bypasses the cache.
     */
    protected void reloadTemplates() {
        if (reloadTemplates) {
            try {
                loadTemplates(true);
            } finally {
                reloadTemplates = false;
            }
        }
    }

    /**
     * Asks for templates directly in the templates location, without recursion and without
     * folders. reload=true turns the cache off. Any failure is logged as a warning and yields an
     * empty list, so menus that list templates still build.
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

    /**
     * Read only in createControl, so it must be set before the control is created. Root handles
     * are shown exactly when the root row itself is hidden.
     */
    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /**
     * Reads the identity that setPersistentRootFolder stored. A blank value, an element that no
     * longer exists, or any failure while loading it, including a document where a folder is
     * expected (the cast fails inside the try), gives null so refresh falls back to the top root.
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
     * Stores the root's identity string under the same key getPersistentRootFolder reads; a null
     * node or a node without data clears the setting.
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
     * Out-of-range rows, including the space below the last row during a drop, give no path and so
     * fall back to the root when fallbackToRoot is set. For example, with 10 rows a drop at row 10
     * targets the root.
     */
    protected TreePath getSelectionTargetPath(int row, boolean fallbackToRoot) {
        if (row >= 0 && row < tree.getRowCount() && tree.getRowCount() != 0) {
            TreePath path = tree.getPathForRow(row);
            return getSelectionTargetPath(path, fallbackToRoot);
        }
        return getSelectionTargetPath(null, fallbackToRoot);
    }

    /**
     * Uses the selection model's selection path, the first of the selected paths, so with several
     * rows selected this reflects one of them only.
     */
    protected TreePath getSelectionTargetPath(boolean fallbackToRoot) {
        TreePath path = tree.getTreeSelectionModel().getSelectionPath();
        return getSelectionTargetPath(path, fallbackToRoot);
    }

    /**
     * With fallbackToRoot, an empty selection becomes a one-element path holding the model root;
     * many actions pass true so they act on the root folder when nothing is selected. A null model
     * root still gives null.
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
     * Steps up at most one level: a selected document gives its parent folder, a folder or a null
     * path is returned unchanged.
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

    /**
     * All selected elements, in the order of the selection paths; rows without element data are
     * handled by NodeUtils.getReferences.
     */
    @Override
    public ElementReference[] getSelection() {
        TreePath[] paths = getSelectionTargetPaths();
        return NodeUtils.getReferences(paths);
    }

    /**
     * The first selected element, or the root folder's element when nothing is selected.
     */
    @Override
    public ElementReference getPrimarySelection() {
        TreePath path = getSelectionTargetPath(true);
        return NodeUtils.getReference(path);
    }

    /**
     * Creates a new chooser on every call so file filters, selection modes and titles from an
     * earlier dialog do not carry over; only the directory the last dialog ended in is taken over.
     */
    protected JFileChooser getFileChooser() {
        File directory = null;
        if (fileChooser != null) {
            directory = fileChooser.getCurrentDirectory();
        }
        fileChooser = new JFileChooser(directory);
        return fileChooser;
    }
	
	/**
	 * Result of a file dialog: a list of files and a single file, where target is the first entry
	 * of targets whenever both are set.
	 */
	protected static class Target {	
		private File target;
		private File[] targets;
		private String customTargetName;
		
		/**
		 * An empty or null array leaves target null while targets keeps the given array.
		 */
		public Target(File[] targets) {
			this(targets, null);
		}
		
		public Target(File[] targets, String customTargetName) {
			this.targets = targets;
			if (targets != null && targets.length > 0) {
				this.target = targets[0];
			}
			this.customTargetName = customTargetName;
		}
		
		/**
		 * A null file leaves targets null; otherwise targets is a one-element array holding it.
		 */
		public Target(File target) {
			this(target, null);
		}
		
		public Target(File target, String customTargetName) {
			this.target = target;
			if (target != null) {
				this.targets = new File[] {target};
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

	/**
	 * Returns null when the dialog is cancelled or nothing was chosen. With multiple set, every
	 * chosen file lands in targets; otherwise one file lands in target.
	 */
	protected Target chooseOpenSource(boolean selectFiles, boolean selectDirs, boolean multiple, String extension) {
		ResourceMap resourceMap = getResourceMap();
		// Directories and files gives FILES_AND_DIRECTORIES, directories only gives
		// DIRECTORIES_ONLY, and everything else, including both flags false, gives FILES_ONLY.
		int selectionMode = selectDirs ? selectFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY;
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setFileSelectionMode(selectionMode);
		fileChooser.setMultiSelectionEnabled(multiple);
		// For an extension such as docx, a "*.docx" filter is preselected. The all-files filter
		// stays available only when uploading a changed mime type is allowed, matching
		// confirmCheckIn, which refuses a changed extension otherwise.
		if (StringUtils.isNotBlank(extension)) {
			fileChooser.setAcceptAllFileFilterUsed(isUploadChangedMimeType());
			fileChooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
		}
		// The title key follows the selection mode chosen above: mixed, folder or file.
		String title = selectionMode == JFileChooser.FILES_AND_DIRECTORIES
				? resourceMap.getString("filechooser.open.mixed.title") : selectionMode == JFileChooser.DIRECTORIES_ONLY
				? resourceMap.getString("filechooser.open.folder.title") : resourceMap.getString("filechooser.open.file.title");
		fileChooser.setDialogTitle(title);
		int result = fileChooser.showOpenDialog(getRootComponent());
		if (result == JFileChooser.APPROVE_OPTION) {
			if (multiple) {
				File[] targets = fileChooser.getSelectedFiles();
				if (targets != null) {
					return new Target(targets, null);
				}
			} else {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target);
				}
			}
		}
		return null;
	}

	protected Target chooseSaveTarget() {
		return chooseSaveTarget(null);
	}

	/**
	 * Without a name the user picks a directory; with a name the user picks a file. Cancelling
	 * either dialog returns null.
	 */
	protected Target chooseSaveTarget(String fileName) {
		ResourceMap resourceMap = getResourceMap();
		JFileChooser fileChooser = getFileChooser();
		if (fileName == null) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = JFileChooser.CANCEL_OPTION;
			String title = resourceMap.getString("filechooser.save.folder.title");
			fileChooser.setDialogTitle(title);
			// The directory choice uses the open dialog on macOS and the save dialog on other
			// platforms.
			if (Platform.isMacOSX() == true) {
				result = fileChooser.showOpenDialog(getRootComponent());
			} else {
				result = fileChooser.showSaveDialog(getRootComponent());
			}
			if (result == JFileChooser.APPROVE_OPTION) {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target, null);
				}
			}
		} else {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The file name is prefilled and, when it has an extension, the chooser is restricted
			// to it: "link.url" gives only a "*.url" filter and no all-files option.
			fileChooser.setSelectedFile(new File(fileName));
			String ext = FilenameUtils.getExtension(fileName);
			if (StringUtils.isNotBlank(ext)) {
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileFilter(new FileNameExtensionFilter("*." + ext, ext));
			}
			String title = resourceMap.getString("filechooser.save.file.title");
			fileChooser.setDialogTitle(title);
			int result = fileChooser.showSaveDialog(getRootComponent());
			if (result == JFileChooser.APPROVE_OPTION) {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target, null);
				}
			}
		}
		return null;
	}

	/**
	 * Only the hierarchical name column shows a tooltip; other columns, rows without a path and
	 * rows without an element give null.
	 */
	protected String getToolTipText(Cell cell) {
		if (cell != null && tree.isHierarchical(cell.getColumn()) == true) {
			TreePath path = tree.getPathForRow(cell.getRow());
			if (path == null) {
				return null;
			}
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null) {
				return null;
			}
			return getTooltipText(reference);
		}
		return null;
	}

	protected String getTooltipText(ElementReference reference) {
		return getLabelProvider().getLabel(reference, ConfigurableLabelProvider.LabelType.TOOLTIP);
	}

	/**
	 * Runs on each action event of the filter field; blank text makes createMatcher return null,
	 * which becomes the model's row filter through Filter.create.
	 */
	protected void filter(String text) {
		getTreeModel().setRowFilter(Filter.create(createMatcher(text)));
	}

	/**
	 * Splits on the literal " OR " with spaces, case-sensitive, drops empty parts, trims the rest
	 * and ORs one TermMatcher per part. Only properties whose column is currently visible are
	 * searched. For example, "invoice OR draft" gives two matchers and a row passes if either
	 * matches, while "invoice or draft" stays a single term.
	 */
	protected Matcher<?> createMatcher(String text) {
		text = StringUtils.trimToNull(text);
		if (text == null) {
			return null;
		}
		NodePropertyFilterator filterator = new NodePropertyFilterator(getTreeModel(), p -> {
			TableColumnExt column = getTree().getColumnExt(p.getPropertyName());
			return column != null && column.isVisible();
		});
		Stream<String> parts = Splitter.on(" OR ").omitEmptyStrings().trimResults().splitToStream(text);
		Matcher[] matchers = parts.map(t -> new TermMatcher<>(t, filterator)).toArray(Matcher[]::new);
		return Matchers.or(matchers);
	}

	/**
	 * Builds the panel: an optional filter field at the top and the tree table in a scroll pane at
	 * the centre. The tree starts over an empty RepositoryTreeNode; refresh or setRoot installs
	 * the real root later. Listeners attached here open rows, show the context menu, publish
	 * selection events, control lazy loading and map keys to actions of this class.
	 */
	@Override
	protected JComponent createControl() {
		ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new BorderLayout());
		if (isFilteringEnabled() == true) {
			XSearchField filterField = factory.createFilterField(resourceMap.getString("filter.prompt.text"), resourceMap.getString("filter.prompt.description"));
			filterField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					filter(e.getActionCommand());
				}
			});
			control.add(filterField, BorderLayout.NORTH);
		}
		RepositoryTreeModel model = new RepositoryTreeModel(new RepositoryTreeNode(), resourceMap);
		tree = factory.createTreeTable(model);
		// A name cell is editable only if the cell itself is, its row holds an element, the
		// element is updatable and, for documents, not checked out; these are the element checks
		// isRenameEnabled makes, without the action context.
		tree.setPathEditableFeature(new Feature<Cell>() {
			@Override
			public boolean isEnabled(Cell cell) {
				if (cell.isEditable() == false) {
					return false;
				}
				TreePath path = tree.getPathForRow(cell.getRow());
				ElementReference reference = NodeUtils.getReference(path);
				if (reference == null) {
					return false;
				}
				if (reference.isUpdatable() == false) {
					return false;
				}
				if (reference instanceof DocumentReference) {
					DocumentReference documentReference = (DocumentReference) reference;
					if (documentReference.isCheckedOut()) {
						return false;
					}
				}
				return true;
			}
		});
		tree.setToolTipValue(new Value<Cell, String>() {
			@Override
			public String getValue(Cell cell) {
				return getToolTipText(cell);
			}
		});
		// The editor is built over the inner JTree with BaseFileNameValueAdapter; a committed name
		// reaches RepositoryTreeNode.setUserObject as a String, which starts the remote rename.
		TreeCellRenderer cellRenderer = createTreeCellRenderer();
		tree.setTreeCellRenderer(cellRenderer);
		TableCellEditor cellEditor = createTreeCellEditor(cellRenderer);
		tree.setTreeCellEditor(cellEditor);
		// rootVisible must be set before this point; changing it later has no effect on an
		// existing control.
		tree.setRootVisible(rootVisible);
		tree.setShowsRootHandles(!rootVisible);
		tree.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		Dimension minimumSize = new Dimension(200, 100);
		tree.setMinimumSize(minimumSize);
		// Sorting is done by XTreeTableSorter; the model supplies per-column comparators through
		// createNodeComparator.
		tree.setRowSorter(new XTreeTableSorter(tree));
		JScrollPane scrollPane = factory.createScrollPane(tree);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// A press either opens the row under the pointer, for the open trigger, or checks for a
		// popup. Release checks for a popup too, because platforms differ in whether press or
		// release is the popup trigger.
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocus();
				if (MouseSupport.isOpenTrigger(e) == true) {
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					open(path, new FileOpener(desktopService));
				} else {
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			// With at most one row selected, the row under the pointer becomes the selection so
			// the menu acts on it; a multi-selection is left alone so the menu applies to all of
			// it.
			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger() == true) {
					TreePath[] paths = getSelectionTargetPaths();
					if (paths.length <= 1) {
						TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						tree.getTreeSelectionModel().setSelectionPath(path);
					}
					// The menu is a dynamic popup whose items are filled in its load method, from
					// the selection current at that moment.
					JPopupMenu menu = createTreeContextMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		// Dragging exports the selection through the transfer handler; USE_SELECTION makes the
		// drop target follow the selection, and getPath(DropLocation) maps the row to a target.
		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.USE_SELECTION);
		tree.setTransferHandler(createTransferHandler());
		tree.setEditable(true);
		// On every change the actions re-evaluate their enabled state, the first selected path is
		// resolved to a repository path in the background and published as PathSelectionEvent, and
		// all selected elements are published as ElementReferenceSelectionEvent.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				ActionSupport.fireActionsChanged(RepositoryExplorer.this);
				TreePath path = getSelectionTargetPath(false);
				if (path != null) {
					pathSelectionChanged(path, true);
				}
				TreePath[] paths = getSelectionTargetPaths();
				ElementReference[] references = NodeUtils.getReferences(paths);
				publishEvent(new ElementReferenceSelectionEvent(RepositoryExplorer.this, references));
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				// Only paths that are not already expanded are considered, so programmatic
				// re-expansion of an open node does not trigger this logic.
				if (path != null && tree.isExpanded(path) == false) {
					Object node = path.getLastPathComponent();
					if (node instanceof LazyTreeNode) {
						LazyTreeNode lazyNode = (LazyTreeNode) node;
						// Offline, a node whose children were never loaded cannot be fetched, so
						// the expansion is vetoed; the renderer greys such folders out for the
						// same reason.
						if (isOffline() == true) {
							if (lazyNode.isLoaded() == false) {
								throw new ExpandVetoException(event);
							}
						} else if (isRefreshOnExpand() == true) {
							lazyNode.reload(5000L);
						}
					}
				}
			}

			// Collapsing stops any load still running for that node, so collapsed folders do not
			// keep fetching children.
			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null) {
					Object node = path.getLastPathComponent();
					if (node instanceof LazyTreeNode) {
						LazyTreeNode lazyNode = (LazyTreeNode) node;
						lazyNode.stop();
					}
				}
			}

		});
		// Copies this view's actions into the tree's action map, so the key strokes below resolve
		// to methods of this class; for example F2 runs rename and DELETE runs delete, each only
		// while its enabled property holds.
		ActionSupport.putAll(getActionMap(), tree.getActionMap());
		InputMap inputMap = tree.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("control C"), "copy");
		inputMap.put(KeyStroke.getKeyStroke("control X"), "cut");
		inputMap.put(KeyStroke.getKeyStroke("control V"), "paste");
		inputMap.put(KeyStroke.getKeyStroke("control P"), "print");
		inputMap.put(KeyStroke.getKeyStroke("control M"), "merge");
		inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "cancelCheckOut");
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open");
		inputMap.put(KeyStroke.getKeyStroke("SPACE"), "preview");
		inputMap.put(KeyStroke.getKeyStroke("control SPACE"), "previewInViewer");
		inputMap.put(KeyStroke.getKeyStroke("F2"), "rename");
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");
		inputMap.put(KeyStroke.getKeyStroke("F5"), "refreshFolder");
		inputMap.put(KeyStroke.getKeyStroke("F6"), "quickCheckOut");
		inputMap.put(KeyStroke.getKeyStroke("F7"), "quickCheckIn");
		inputMap.put(KeyStroke.getKeyStroke("F8"), "checkOut");
		inputMap.put(KeyStroke.getKeyStroke("F9"), "checkIn");
		inputMap.put(KeyStroke.getKeyStroke("F10"), "startWorkflowRemote");
		inputMap.put(KeyStroke.getKeyStroke("F11"), "edit");
		inputMap.put(KeyStroke.getKeyStroke("F12"), "quickEdit");
		inputMap.put(KeyStroke.getKeyStroke("control UP"), "setFolderUpAsRoot");
		inputMap.put(KeyStroke.getKeyStroke("control LEFT"), "resetRoot");
		inputMap.put(KeyStroke.getKeyStroke("control RIGHT"), "setFolderAsRoot");
		// The column control offers the addColumn action, which lets the user pick property
		// columns.
		tree.addColumnControlAction(getActionMap().get("addColumn"));
		// drag and drop
		new TreeTableExpandDropHandler(tree);
		tree.addHighlighter(new MarkingHighlighter(getMarkingHighlightStrategy(), 0));
		// add tree to panel
		control.add(scrollPane, BorderLayout.CENTER);
		return control;
	}

	public void addLocalTools(JToolBar toolBar) {
		fillLocalToolBar(toolBar);
	}

	/**
	 * Same tool bar content as addLocalTools, wrapped by MoreButton.wrapToolBar inside a
	 * BorderLayout panel.
	 */
	protected JComponent createLocalToolBar() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();
		fillLocalToolBar(toolBar);
		JPanel toolBarComponent = factory.createPanel(new BorderLayout());
		Component wrappedToolBar = MoreButton.wrapToolBar(toolBarComponent, toolBar);
		toolBarComponent.add(wrappedToolBar, BorderLayout.CENTER);
		return toolBarComponent;
	}

	protected XTreeTable getTree() {
		return tree;
	}

	/**
	 * The cast holds because createControl installs a RepositoryTreeModel; before createControl
	 * the tree is null.
	 */
	protected RepositoryTreeModel getTreeModel() {
		return (RepositoryTreeModel) getTree().getTreeTableModel();
	}

	protected TreeCellRenderer createTreeCellRenderer() {
		return new RepositoryTreeCellRenderer(getLabelProvider());
	}

	protected TableCellEditor createTreeCellEditor(TreeCellRenderer cellRenderer) {
		XTreeTableCellEditor cellEditor = new XTreeTableCellEditor(tree.getTree());
		cellEditor.setAdapter(new BaseFileNameValueAdapter());
		return cellEditor;
	}

	/**
	 * Asked from the remote service on every call, so actions follow connection changes without
	 * any cached flag.
	 */
	protected boolean isOffline() {
		return remoteService.isOffline();
	}

	protected boolean isOnline() {
		return !isOffline();
	}

	/**
	 * Folders become the root. Other elements make their parent the root and are selected once it
	 * has loaded; a null parent is looked up remotely, and when none is found nothing happens.
	 */
	public void show(ElementReference reference, FolderReference parentReference) {
		if (reference != null) {
			if (reference instanceof FolderReference) {
				setRoot((FolderReference) reference, null);
			} else {
				if (parentReference == null) {
					parentReference = remoteService.getParent(reference);
				}
				if (parentReference != null) {
					setRoot(parentReference, reference);
				}
			}
		}
	}

	/**
	 * Offers only options that support Open With and are available for the document; an empty list
	 * gives CANCEL, which open() ignores. The file opener is created with true as second argument.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openWithEnabled")
	public void openWith() {
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference != null) {
			RepositoryExplorer.OpenOption option = confirmOpenOption(reference, getAvailableOpenOptions(reference, true));
			open(path, reference, option, new FileOpener(desktopService, true));
		}
	}

	/**
	 * Requires online, a single row, Open With support from FileOpener, a document, and no
	 * action-context veto.
	 */
	public boolean isOpenWithEnabled() {
		if (isOffline() == true) {
			return false;
		}
		if (isMultiSelection() == true) {
			return false;
		}
		if (FileOpener.isOpenWithEnabled() == false) {
			return false;
		}
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference == null) {
			return false;
		}
		if (getActionContext().isDisabled("openWith", reference)) {
			return false;
		}
		return true;
	}

	/**
	 * Same path as a double click: documents go through the open option choice, folders and links
	 * follow open(TreePath, FileOpener).
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openEnabled")
	public void open() {
		TreePath path = getSelectionTargetPath(false);
		open(path, new FileOpener(desktopService));
	}

	/**
	 * Any single element qualifies, not only documents, since folders and links have their own
	 * open behavior.
	 */
	public boolean isOpenEnabled() {
		if (isOffline() == true) {
			return false;
		}
		if (isMultiSelection() == true) {
			return false;
		}
		TreePath path = getSelectionTargetPath(false);
		ElementReference reference = NodeUtils.getReference(path);
		if (reference == null) {
			return false;
		}
		if (getActionContext().isDisabled("open", reference)) {
			return false;
		}
		return true;
	}

    /**
     * Dispatches on what the row holds. Documents go through confirmOpenOption. Folders toggle in
     * place with EXPAND, otherwise they become the root. Folder links toggle in place; file links
     * jump to their destination. A null path or any other content does nothing.
     */
    protected void open(TreePath path, FileOpener opener) {
        ElementReference reference = NodeUtils.getReference(path);
        if (reference instanceof DocumentReference) {
            DocumentReference documentReference = (DocumentReference)reference;
            OpenOption option = confirmOpenOption(documentReference);
            open(path, documentReference, option, opener);
        } else if (reference instanceof FolderReference) {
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

    /**
     * A null path, reference or option aborts. CANCEL has no case and so does nothing. CHECKOUT,
     * QUICKEDIT and QUICKCHECKOUT are given the path, so they resolve the element from the node
     * again.
     */
    protected void open(TreePath path, DocumentReference reference, OpenOption option, FileOpener opener) {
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

    /**
     * Keeps the order that the registry's getOpenOptions returns. With openWith, options not
     * flagged for Open With are dropped before the availability check.
     */
    protected List<OpenOption> getAvailableOpenOptions(DocumentReference reference, boolean openWith) {
        List<OpenOption> options = new ArrayList<OpenOption>();

        for (OpenOption option : openOptionRegistry.getOpenOptions()) {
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

    /**
     * Two gates: the registry must enable the option for this document, then the matching check of
     * this class must pass. OPENINTERNAL and CANCEL need only the registry.
     */
    protected boolean isOpenOptionAvailable(OpenOption openOption, DocumentReference reference) {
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
            // OPENLOCAL is judged through the no-argument isOpenLocalEnabled, on the current
            // selection rather than on the reference passed in.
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

        return true;
    }

    /**
     * A checked-out document whose quick check-out copy is available opens that copy directly,
     * online or offline. Offline, anything else gives CANCEL. Online, the available options are
     * offered, with no dialog when only one is left.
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
            List<OpenOption> openOptions = getAvailableOpenOptions(reference, false);
            return confirmOpenOption(reference, openOptions);
        }
    }

    /**
     * An empty list gives CANCEL and a single option is returned without asking. Otherwise each
     * option gets a button from confirmOpenOptionDialog.option.<NAME>.text and .icon; an option
     * without text gets no button and cannot be chosen.
     */
    protected OpenOption confirmOpenOption(ElementReference reference, List<OpenOption> openOptions) {
        if (CollectionUtils.isEmpty(openOptions)) {
            return OpenOption.CANCEL;
        }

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
        // More than five options show icon-only buttons with their text moved into the tooltip,
        // e.g. six options give six icon buttons.
        boolean minimal = (openOptions.size() > 5);
        List<JButton> options = new ArrayList<JButton>();
        for (OpenOption option : openOptions) {
            String key = "confirmOpenOptionDialog.option." + option.name();
            String text = resourceMap.getString(key + ".text");
            Icon icon = resourceMap.getIcon(key + ".icon");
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

        // Because the options are components, JOptionPane shows them as they are and does not set
        // its value on a click; the listeners below do that.
        final JOptionPane pane = new JOptionPane(params,
            JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION,
            null, options.toArray(), null);
        final JDialog dialog = pane.createDialog(getRootComponent(), title);

        // Each button sets its enum name as the pane's value and hides the dialog, which ends the
        // modal wait below.
        for (final JButton button : options) {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pane.setValue(button.getName());
                    dialog.setVisible(false);
                }
            });
        }

        // Blocks here because createDialog returns a modal dialog; dispose releases it once a
        // button or the window close ends the wait.
        dialog.setVisible(true);
        dialog.dispose();

        Object value = pane.getValue();
        // A null or uninitialized value (dialog closed without a button) and any value made only
        // of digits count as cancel, so only a button's enum name selects an option.
        if (value == null || value == JOptionPane.UNINITIALIZED_VALUE || NumberUtils.isDigits(value.toString())) {
            return OpenOption.CANCEL;
        }

        // A string that is no enum name is logged and also becomes CANCEL.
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
     * Online only. Resolves the path to a repository path in a background task that blocks
     * nothing, and publishes PathSelectionEvent only when that succeeds. resolve is passed on to
     * RepositorySupport.getPath unchanged.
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

    /**
     * Counts selected rows; before the tree exists it reports false.
     */
    protected boolean isMultiSelection() {
        return tree != null ? tree.getSelectedRowCount() > 1 : false;
    }

    /**
     * Inclusive limit: at the default, 31457280 bytes needs no confirmation, 31457281 bytes does.
     */
    protected boolean isFileSizeConfirmed(long fileSize) {
        return (fileSize <= getMaxConfirmedFileSize());
    }

    /**
     * Lists every element about to be deleted and returns true only for OK.
     */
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

    /**
     * Asks only above the limit and shows a readable size, e.g. 47185920 bytes is shown as "45 MB"
     * by FileUtils.byteCountToDisplaySize.
     */
    protected boolean confirmOpenFileSize(long fileSize) {
        if (isFileSizeConfirmed(fileSize)) {
            return true;
        }
        String size = FileUtils.byteCountToDisplaySize(fileSize);

        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOpenFileSizeDialog.title");
        String message = resourceMap.getString("confirmOpenFileSizeDialog.message", size);
        int result = JOptionPane.showConfirmDialog(getRootComponent(),
            message, title, JOptionPane.OK_CANCEL_OPTION);
        return (result == JOptionPane.OK_OPTION);
    }

    /**
     * Returns the JOptionPane constant (YES, NO or CANCEL) so the caller can tell all three apart.
     */
    protected int confirmOverwrite() {
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmOverwriteDialog.title");
        String message = resourceMap.getString("confirmOverwriteDialog.message");
        return JOptionPane.showConfirmDialog(getRootComponent(),
            message, title, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * A null file returns false without asking.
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

    /**
     * Compares extensions ignoring case. A changed extension gives null, meaning no upload, while
     * uploading changed mime types is off.
     */
    protected RepositoryService.CheckInInfo confirmCheckIn(String newFileName, DocumentReference reference) {
        String currentFileName = reference.getName();
        String currentExtension = FilenameUtils.getExtension(currentFileName);
        String newExtension = FilenameUtils.getExtension(newFileName);

        CheckOutSupport.CheckInDialogOptions options = new CheckOutSupport.CheckInDialogOptions();
        boolean fileTypeChanged = !StringUtils.equalsIgnoreCase(currentExtension, newExtension);
        if (fileTypeChanged && !isUploadChangedMimeType()) {
            return null;
        }
        // Renaming is offered whenever the names differ ignoring case, and preselected only when
        // the extension changed: "a.docx" to "b.docx" offers renaming unselected, "a.doc" to
        // "a.docx" preselects it.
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

    /**
     * Prefers a quick-edit task when the document allows one, otherwise a preview task; null and
     * non-documents are ignored.
     */
    public void openInternal(ElementReference reference, FileOpener opener) {
        if (reference == null) {
            return;
        }
        if (!(reference instanceof DocumentReference)) {
            return;
        }

        DocumentReference documentReference = (DocumentReference)reference;
        Task<?, ?> task = null;
        if (isQuickEditEnabled(documentReference)) {
            task = createQuickEditTask(opener, documentReference);
        }
        if (task == null) {
            task = createPreviewTask(documentReference, opener);
        }
        executeTask(task, Task.BlockingScope.APPLICATION);
    }

    /**
     * Opens the selected element from the local mount with the default file opener.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "openLocalEnabled")
    public void openLocal() {
        ElementReference reference = NodeUtils.getReference(getSelectionTargetPath(false));
        openLocal(reference, new FileOpener(desktopService));
    }

    /**
     * Maps the element to a file under the local mount point and opens it there. A missing local
     * file shows a warning and stops. getLocalMountedFile throws when the element has no path or
     * no mount point is set, and that exception is not caught here.
     */
    public void openLocal(ElementReference reference, FileOpener opener) {
        if (reference == null) {
            return;
        }

        ResourceMap resourceMap = getResourceMap();
        File file = getLocalMountedFile(reference);
        if (!file.exists()) {
            String title = resourceMap.getString("localFileNotFoundDialog.title");
            String message = resourceMap.getString("localFileNotFoundDialog.message", file.getPath());
            JOptionPane.showMessageDialog(getRootComponent(), message, title, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // On Windows, paths over 255 characters ask first; only OK goes on to open the file.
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
     * Throws IllegalArgumentException for null, for an element without any repository path, and
     * for a blank mount point. Only the first of possibly several paths is used, as noted below.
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
        // ObjectPath.removeRoot takes the mount root path off the front of the element path; what
        // is left is appended under the mount point.
        ObjectPath mountPath = new ObjectPath(getLocalMountPointRootPath());
        primaryPath = primaryPath.removeRoot(mountPath);

        return new File(mountPoint, primaryPath.toPathString());
    }

    public boolean isOpenLocalEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isMultiSelection()) {
            return false;
        }
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        return isOpenLocalEnabled(reference);
    }

    /**
     * Needs online, an element, a non-blank mount point and no action-context veto; whether the
     * local file exists is checked only when opening.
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

    /**
     * Opens the selected document in the configured external editor.
     */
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
        // Does nothing without a configured external editor or when that editor reports the
        // document as unavailable.
        if (reference == null) {
            return;
        }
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

    /**
     * Also excludes checked-out documents, so the external editor is never offered for a document
     * already out for editing.
     */
    protected boolean isOpenExternalEnabled(DocumentReference reference) {
        if (isOffline()) {
            return false;
        }
        if (reference == null) {
            return false;
        }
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

    /**
     * Opens a new window showing repositoryExplorerPage for the selected element, or for the root
     * when nothing is selected. When the window registry cannot create another window nothing
     * happens.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "openWindowEnabled")
    public void openWindow() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        WindowRegistry registry = getApplication().getWindowRegistry();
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

    /**
     * Goes back to the top root through setRoot().
     */
    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "resetRootEnabled")
    public void resetRoot() {
        setRoot();
    }

    /**
     * The action context is asked with no element, so only a global veto disables it.
     */
    public boolean isResetRootEnabled() {
        if (isOffline()) {
            return false;
        }
        if (getActionContext().isDisabled("resetRoot", null)) {
            return false;
        }
        return true;
    }

    /**
     * Makes the selected folder the root and then publishes a PinFolderEvent. doOnEvent ignores
     * events this view sent, so that event only reaches other listeners.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
        enabledProperty = "folderAsRootEnabled")
    public void setFolderAsRoot() {
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }

        setRoot(reference, null);
        publishEvent(new PinFolderEvent(this, reference, true));
    }

    /**
     * Single folder, online, no veto.
     */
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

  /**
   * Publishes an ElementReferenceModifiedEvent for one element through publishLocalEvent, which
   * updates this tree first and then broadcasts it. The first node TreeSync reports is returned so
   * AbstractNodeRunnable can select or edit it. modification defaults to UNDEFINED; CHILDREN also
   * reloads the children of loaded matching nodes.
   */
  protected class ModifyNodeRunnable extends AbstractNodeRunnable
  {
    protected ElementReference reference;
    private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

    public ModifyNodeRunnable(final ElementReference reference)
    {
      super();
      this.reference = reference;
    }

    public ModifyNodeRunnable modification(final ElementReferenceModifiedEvent.Modification modification)
    {
      this.modification = modification;
      return this;
    }

    /** {@inheritDoc} */
    @Override
    protected Node< ? > doRun()
    {
      // A null element publishes nothing and returns no node.
      if (this.reference != null)
        return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, this.modification, this.reference)).stream()
            .findFirst()
            .orElse(null);
      return null;
    }
  }
	
	// ------------------------------------------------------------------------
	
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="folderUpAsRootEnabled")
	public void setFolderUpAsRoot() {
		// Moves the root up to the parent of the current root and pins that parent for other
		// listeners, as setFolderAsRoot does.
		RepositoryTreeNode node = getRootNode();
		if (node != null) {
			FolderReference reference = NodeUtils.getFolderReference(node);
			reference = remoteService.getParent(reference);
			setRoot(reference, null);
			publishEvent(new PinFolderEvent(
					this, 
					reference, 
					true));
		}
	}
	
	/**
	 * Disabled while the root is the absolute root; a root folder without a path stays enabled.
	 */
	public boolean isFolderUpAsRootEnabled() {
		if (isOffline()) {
			return false;
		}
		FolderReference reference = NodeUtils.getFolderReference(getRootNode());
		if (reference == null) {
			return false;
		}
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
		// Builds a two-row form: a non-editable combo of all mime types sorted by description,
		// with auto-completion, and an extension field kept in step with the combo. The document's
		// current mime type is preselected; when it has no entry, the combo starts without
		// selection and the field empty.
		final ComponentFactory factory = ComponentFactory.getInstance();
		final ResourceMap resourceMap = getResourceMap();
		
		final MimeTypes mimeTypes = remoteService.getMimeTypes(false);
		final List<MimeTypes.MimeTypeEntry> mimeTypeEntries = mimeTypes.getMimeTypeEntries();
		// Sorts the list returned by getMimeTypeEntries in place before it feeds the combo model.
		Collections.sort(mimeTypeEntries, MimeTypes.MIMETYPEENTRY_DESCRIPTION_COMPARATOR);

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("p, 2dlu, max(30dlu;pref)"));

		final TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference == null) {
			return;
		}
		String proposedMimeType = reference.getMimeType();
		MimeTypes.MimeTypeEntry proposedEntry = mimeTypes.getMimeTypeEntry(proposedMimeType);
		
		final JComboBox<MimeTypes.MimeTypeEntry> mimeTypeComboBox = factory.createComboBox();
		mimeTypeComboBox.setEditable(false);
		AutoCompleteDecorator.decorate(mimeTypeComboBox);
		mimeTypeComboBox.setModel(new DefaultComboBoxModel<MimeTypes.MimeTypeEntry>(new Vector<MimeTypes.MimeTypeEntry>(mimeTypeEntries)));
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
		// On OK with an entry whose extension is not blank, mime type and extension are changed
		// together remotely and the node is refreshed from the returned element. A blank extension
		// changes nothing.
		if (result == JOptionPane.OK_OPTION) {
			entry = (MimeTypes.MimeTypeEntry) mimeTypeComboBox.getSelectedItem();
			if (entry != null) {
				String extension = entry.getExtension();
				extension = StringUtils.trimToNull(extension);
				if (extension != null) {
					String mimeType = entry.getMimeType();
					reference = remoteService.changeMimeType(reference, extension, mimeType);
					
					new ModifyNodeRunnable(reference).run();
				}
			}
		}
	}

	/**
	 * Offered for a single document when its stored mime type is undefined or differs from the one
	 * derived from its name; e.g. a "scan.pdf" stored with an undefined type qualifies.
	 */
	public boolean isChangeMimeTypeEnabled() {
		if (isOffline()) {
			return false;
		}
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
		// Targets the nearest folder at or above the selection, or the root when nothing is
		// selected. Each template chosen in the dialog is created there, one after another.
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
		// Makes the private templates folder the root and marks templates for reload, so the next
		// child fetch reloads them without the cache.
		FolderReference target = remoteService.getTemplatesFolder(TemplateScope.PRIVATE);
		if (target != null) {
			setRoot(target, null);
			reloadTemplates = true;
		}
	}
	
	/**
	 * Same as showMyTemplates for the public templates folder.
	 */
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

	/**
	 * Repository templates are copied by CreateFromTemplateTask, file templates are uploaded by
	 * UploadTask; either way the new node's name cell opens for editing on success. Nothing
	 * happens when the target is no folder accepting children or the template has neither element
	 * nor file.
	 */
	public void createFromTemplate(TreePath targetPath, Template template) {
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if (target == null) {
			return;
		}
		if (!target.isChildrenCreatable()) {
			return;
		}
		ElementReference reference = template.getReference();
		if (reference != null) {
			CreateFromTemplateTask task = new CreateFromTemplateTask(targetPath, reference);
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
		// Only search folders are edited: name, query, query language and query root are shown in
		// SearchElementDialog and saved by the returned task, whose result refreshes the node with
		// CHILDREN so its results reload. Otherwise null is returned.
		TreePath path = getSelectionTargetPath(true);
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (!reference.isUpdatable()) {
			return null;
		}
		if (reference instanceof SearchReference) {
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
						new ModifyNodeRunnable(value).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
					}
				};
			}
		}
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
		// Creates a search folder of type F:faw:search in the folder at or above the selection,
		// with that folder's identity prefilled as query root. A blank name skips creation; the
		// new node is added and selected.
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return;
		}
		if (!reference.isChildrenCreatable()) {
			return;
		}
		Map<String, Object> props = new HashMap<String, Object>(3);
		props.put("faw:queryRoot", reference.getIdentity().getIdentity());
		Result<Map<String, Object>> result = new SearchElementDialog(props, getLabelProvider()).show(getRootComponent());
		if (result.isFinished()) {
			props = result.getValue();
			String name = StringUtils.trimToNull((String)props.get("cmis:name"));
			if (name != null) {
				props.put("cmis:objectTypeId", "F:faw:search");
				reference = getRemoteService().createFolder(reference, name, props, RenamingStrategy.NONE);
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
		// Asks for a name and creates the folder in the folder at or above the selection with
		// RenamingStrategy.NONE; the new node is added and selected. A cancelled or blank name
		// creates nothing.
		TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return;
		}
		if (!reference.isChildrenCreatable()) {
			return;
		}
		String folderName = getFolderName();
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
		// Lists the elements and returns true only for OK; null or empty input returns false
		// without asking.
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

	/**
	 * Keeps only the top-most selected paths, so a folder and an element inside it are handled
	 * once, and returns a task that confirms changed quick check-outs before cancelling; null when
	 * no working element is selected.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty ="cancelCheckOutEnabled")
	public CancelCheckoutTask cancelCheckOut() {
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		if (ArrayUtils.isEmpty(references)) {
			return null;
		}
		return new CancelCheckoutTask(true, references);
	}
	
	// Enabled only if the check-out of every selected reference can be cancelled.
	public boolean isCancelCheckOutEnabled() {
		// Each top-most path must hold a working element that passes the single-element check
		// below; an empty selection is disabled.
		if (isOffline()) {
			return false;
		}
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		if (ArrayUtils.isEmpty(paths)) {
			return false;
		}
		for (TreePath path : paths) {
			WorkingReference reference = NodeUtils.getReference(path, WorkingReference.class);
			if (!isCancelCheckOutEnabled(reference)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs a checked-out, non-virtual element without action-context veto.
	 */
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
		// Uses the given check-in info, or asks for it when null; returns true only when a task
		// was started, and false when the action is not allowed or the dialog was cancelled.
		if (isQuickCheckInEnabled(reference)) {
			RepositoryService.CheckInInfo confirmedInfo = (info == null)
					? confirmCheckIn(reference)
					: info;
			if (confirmedInfo != null) {
				executeTask(createQuickCheckInTask(confirmedInfo, reference));
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels without any confirmation (confirm=false); returns true when the task was started.
	 */
	public boolean executeCancelCheckOut(DocumentReference reference) {
		if (isCancelCheckOutEnabled(reference)) {
			executeTask(new CancelCheckoutTask(false, reference));
			return true;
		}
		return false;
	}

	/**
	 * Starts quick editing with a default file opener when allowed; returns whether a task was
	 * started.
	 */
	public boolean executeQuickEdit(DocumentReference reference) {
		if (isQuickEditEnabled(reference)) {
			executeTask(createQuickEditTask(new FileOpener(desktopService), reference));
			return true;
		}
		return false;
	}

	/**
	 * Same check as executeQuickEdit(DocumentReference), for the document at path and with the
	 * caller's opener.
	 */
	public boolean executeQuickEdit(final TreePath path, final FileOpener opener) {
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (isQuickEditEnabled(reference)) {			
			executeTask(createQuickEditTask(opener, reference));
			return true;
		}
		return false;
	}

	/**
	 * Starts a quick check-out with a default file opener when allowed; returns whether a task was
	 * started.
	 */
	public boolean executeQuickCheckOut(DocumentReference reference) {
		if (isQuickCheckOutEnabled(reference)) {
			executeTask(createQuickCheckOutTask(new FileOpener(desktopService), reference));
			return true;
		}
		return false;
	}

	/**
	 * Resolves the working element at path, so folders can be quick checked out through this entry
	 * too.
	 */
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
		// Quick edits every selected document in one task; isQuickEditEnabled only allows
		// selections made entirely of documents.
		TreePath[] paths = getSelectionTargetPaths();
		return createQuickEditTask(new FileOpener(desktopService), NodeUtils.getDocumentReferences(paths));
	}
	
	/**
	 * Comparing the path count with the document count rejects any selection that also contains
	 * non-documents, which getDocumentReferences leaves out; e.g. one folder and one document
	 * gives 2 paths but 1 document.
	 */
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
	 * Needs online, quick editing switched on, an updatable document that is not checked out, and
	 * no action-context veto.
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
		if (CheckOutSupport.isCheckedOut(reference)) {
			return false;
		}
		if (getActionContext().isDisabled("quickEdit", reference)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Uploads a chosen local file as new content of the checked-out document at path. The element
	 * is taken from the path when the task is built, not when it runs. Events returned by the
	 * service are handed to publish as runnables calling publishLocalEvent, so the tree is updated
	 * from them.
	 */
	protected class CheckinTask extends FileMetricsProgressTask<Void>
	{
		private RepositoryService.CheckInInfo info;
		private DocumentReference reference;
		private File file;
		
		public CheckinTask(TreePath path, RepositoryService.CheckInInfo info, File file)
		{
			this.info = info;
			reference = NodeUtils.getDocumentReference(path);
			this.file = file;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(file));
			setMessage(file.getName());
			DataSource source = new FileDataSource(file);
			RepositoryService.ReferenceNode node = remoteService.checkIn(reference, source, info, this);
			if(node != null) node.getEvents(RepositoryExplorer.this).forEach(e -> publish(() -> publishLocalEvent(e)));
			return null;
		}
	}
	
	/**
	 * Null for no documents; otherwise a task over exactly the given documents.
	 */
	protected QuickEditTask createQuickEditTask(FileOpener opener, DocumentReference... references)
	{
		if(references == null || references.length == 0) return null;
		return new QuickEditTask(opener, references);
	}

	/**
	 * Quick checks out the working elements among the top-most selected paths in one task.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="quickCheckOutEnabled")
	public QuickCheckoutTask quickCheckOut()
	{
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		return createQuickCheckOutTask(new FileOpener(desktopService), NodeUtils.getReferences(paths, WorkingReference.class));
	}
	
	protected QuickCheckoutTask createQuickCheckOutTask(FileOpener opener, WorkingReference... references)
	{
		if(references == null || references.length == 0) return null;
		return new QuickCheckoutTask(opener, references);
	}
	
	/**
	 * Each top-most path must hold a working element that qualifies; mixed selections fail the
	 * count comparison. There is no offline check here because an existing quick check-out copy
	 * stays usable offline.
	 */
	public boolean isQuickCheckOutEnabled()
	{
		if(!isQuickCheckOutInEnabled()) return false;
		
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		if(references.length == 0 || paths.length != references.length) return false;
		
		for(WorkingReference reference : references)
		{
			if(!isQuickCheckOutEnabled(reference)) return false;
		}
		return true;
	}
	
	/**
	 * Frozen elements never qualify. Folders need folder quick check-out switched on and, with a
	 * pattern, a path matching it as a whole; e.g. "/Projects/.*" accepts "/Projects/x" but
	 * rejects "/Archive/x". A folder without a path skips the pattern test.
	 */
	protected boolean isQuickCheckOutEnabled(WorkingReference reference)
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(reference instanceof FolderReference)
		{
			if(!isQuickCheckOutInFolderEnabled()) return false;
			Pattern pattern = getQuickCheckOutInFolderPattern();
			if(pattern != null)
			{
				ObjectPath path = ((FolderReference) reference).getPath();
				if(path != null && !pattern.matcher(path.toPathString()).matches()) return false;
			}
		}
		
		// if the object is already offline, counts the flag and not the action context 
		RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
		if(info.isAvailable()) return true;
		
		// if the document is locked or checked out, quick check out is disabled
		if(isOffline()) return false;
		if(!reference.isCheckOutEnabled()) return false;
		if(reference.isCheckedOut()) return false;
		
		if(getActionContext().isDisabled("quickCheckOut", reference)) return false;
		return true;
	}
	
	/**
	 * Quick checks in the working elements among the top-most selected paths after one
	 * confirmation dialog.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="quickCheckInEnabled")
	public QuickCheckinTask quickCheckIn()
	{
		// if both an element and one of its ancestors are selected, only the ancestor is checked in
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		if(ArrayUtils.isEmpty(references)) return null;
		
		// One dialog for the whole selection; the info returned is applied to every element, and
		// cancelling it returns null.
		RepositoryService.CheckInInfo info = confirmCheckIn(references);
		if(info == null) return null;
		
		return createQuickCheckInTask(info, references);
	}
	
	/**
	 * Null when info is missing or there are no elements, so a declined dialog never starts a
	 * task.
	 */
	protected QuickCheckinTask createQuickCheckInTask(RepositoryService.CheckInInfo info, WorkingReference... references)
	{
		if(info == null || ArrayUtils.isEmpty(references)) return null;
		return new QuickCheckinTask(info, references);
	}
	
	/**
	 * An empty selection passes the loop and ends with false from the final emptiness check.
	 */
	public boolean isQuickCheckInEnabled()
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(isOffline()) return false;

		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		for(TreePath path : paths)
		{
			// if any element in the selection is not a working reference, quick checkin is disabled
			WorkingReference reference = NodeUtils.getReference(path, WorkingReference.class);
			if(!isQuickCheckInEnabled(reference)) return false;
		}
		return ArrayUtils.isNotEmpty(paths);
	}
	
	/**
	 * Needs isCheckedOut() true together with isCheckedOut(false) false, an available quick
	 * check-out copy, online, not frozen, and folder support for folders.
	 */
	protected boolean isQuickCheckInEnabled(WorkingReference reference)
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(!isQuickCheckOutInFolderEnabled() && reference instanceof FolderReference) return false;
		if(isOffline()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(!reference.isCheckedOut()) return false;
		if(reference.isCheckedOut(false)) return false;
		
		RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
		if(!info.isAvailable()) return false;
		
		if(getActionContext().isDisabled("quickCheckIn", reference)) return false;
		return true;
	}

	/**
	 * Lists the elements and returns true only for OK; empty input returns false without asking.
	 */
	protected boolean confirmCheckOut(ElementReference[] references)
	{
		if(ArrayUtils.isEmpty(references)) return false;
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmCheckOutDialog.title");
		String message = resourceMap.getString("confirmCheckOutDialog.message");
		ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, references);
		int result = JOptionPane.showConfirmDialog(getRootComponent(), view.getControl(), title, JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}
	
	/**
	 * Checks out the element at path; the user first picks a target directory in
	 * createCheckOutTask.
	 */
	public void executeCheckOut(TreePath path, FileOpener opener)
	{
		ElementReference reference = NodeUtils.getReference(path);
		executeTask(createCheckOutTask(opener, reference));
	}

	/**
	 * Checks out the selected documents below a directory the user picks; other selected elements
	 * are left out.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="checkOutEnabled")
	public CheckoutTask checkOut()
	{
		TreePath[] paths = getSelectionTargetPaths();
		DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
		if(ArrayUtils.isEmpty(references)) return null;
		return createCheckOutTask(new FileOpener(desktopService), references);
	}
	
	/**
	 * Only a directory is chosen; cancelling the chooser gives null instead of a task.
	 */
	public CheckoutTask createCheckOutTask(FileOpener opener, ElementReference... references)
	{
		if(ArrayUtils.isEmpty(references)) return null;
		Target target = chooseSaveTarget();
		return target == null ? null : new CheckoutTask(opener, target.getTarget(), references);
	}

	/**
	 * Only the documents in the selection are checked; other selected elements neither enable nor
	 * disable it, and checkOut leaves them out as well.
	 */
	public boolean isCheckOutEnabled()
	{
		if(isOffline()) return false;
		TreePath[] paths = getSelectionTargetPaths();
		DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
		if(ArrayUtils.isEmpty(references)) return false;
		for(DocumentReference reference : references)
		{
			if(!isCheckOutEnabled(reference)) return false;
		}
		return true;
	}
	
	/**
	 * Needs online, a document that is not frozen, not virtual, not checked out in any form, and
	 * enabled for check-out.
	 */
	protected boolean isCheckOutEnabled(DocumentReference reference)
	{
		if(isOffline()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(reference.isVirtual()) return false;
		
		if(CheckOutSupport.isCheckedOut(reference)) return false;
		if(!reference.isCheckOutEnabled()) return false;
		
		if(getActionContext().isDisabled("checkOut", reference)) return false;
		return true;
	}

	/**
	 * For one selected document, the user picks a local file filtered by the document's extension
	 * and confirms check-in options; null results from either step return no task.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="checkInEnabled")
	public CheckinTask checkIn()
	{
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if(reference == null) return null;
		String fileName = reference.getName();

		String extension = FilenameUtils.getExtension(fileName);
		Target target = chooseOpenSource(true,false,false,extension);
		if(target != null)
		{
			File file = target.getTarget();
			RepositoryService.CheckInInfo info = confirmCheckIn(reference);
			if(info != null) return new CheckinTask(path, info, file);
		}
		return null;
	}
	
	/**
	 * Needs a regular check-out, isCheckedOut(true), that is not held by a quick check-out copy,
	 * since quickCheckIn handles those.
	 */
	public boolean isCheckInEnabled()
	{
		if(isOffline()) return false;
		if(isMultiSelection()) return false;
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(!reference.isCheckedOut(true)) return false;
		if(remoteService.quickCheckInfo(reference).isCheckedOut()) return false;
		
		if(getActionContext().isDisabled("checkIn", reference)) return false;
		return true;
	}
	
	/**
	 * Zips all selected elements into the parent folder of the first selected path. The proposed
	 * name is the first source's base name plus ".zip", e.g. "Report.docx" gives "Report.zip"; a
	 * blank or cancelled name returns null. On success the archive node is added and selected.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="compressEnabled")
	public CompressTask compress()
	{
		ElementReference[] sources = NodeUtils.getReferences(getSelectionTargetPaths());
		if(ArrayUtils.isEmpty(sources)) return null;
		
		TreePath targetPath = getSelectionTargetPath(false).getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return null;
		
		String targetName = StringUtils.join(new String[] {FilenameUtils.getBaseName(sources[0].getName()),CompressTask.EXT_ZIP});
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("compressDialog.title");
		String message = resourceMap.getString("compressDialog.message");
		targetName = (String) JOptionPane.showInputDialog(getRootComponent(), message, title, JOptionPane.QUESTION_MESSAGE, null, null, targetName);
		if(StringUtils.isBlank(targetName)) return null;
		
		return new CompressTask(target, targetName, sources)
		{
			@Override
			protected void succeeded(ElementReference result) {
				new AddNodeRunnable(targetPath, result).select(true).run();
			}
		};
	}
	
	/**
	 * Downloads every source into a new temp folder, zips the top-level entries of that folder
	 * into a second temp folder, and uploads the archive to the target. The temp container is
	 * deleted in finally, whether the upload worked or not.
	 */
	protected class CompressTask extends FileMetricsProgressTask<ElementReference>
	{
		public static final String EXT_ZIP = ".zip";
		
		private ElementReference[] sources;
		private FolderReference target;
		private String targetName;
		
		public CompressTask(FolderReference target, String targetName, ElementReference... sources)
		{
			this.target = target;
			// ".zip" is appended unless already present, ignoring case: "a" becomes "a.zip",
			// "a.ZIP" is kept as is.
			this.targetName = StringUtils.endsWithIgnoreCase(targetName, EXT_ZIP) ? targetName : StringUtils.join(new String[] {targetName,EXT_ZIP});
			this.sources = sources;
		}
		
		@Override
		protected ElementReference doInBackground() throws Exception
		{
			if(!ArrayUtils.isEmpty(sources))
			{
				ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
				FileContainer container = getRemoteService().getTempFileContainer().getChildFileContainer();
				try
				{
					File tempFolder = container.createFolder();
					for(ElementReference source : sources)
					{
						// copy all sources to local temp
						download(this, "compress.Action.download", source, tempFolder, TargetOption.OVERWRITE_EXISTING);
					}
					
					File zipFolder = container.createFolder();
					File file = null;
					// The archive file is taken inside the try block and uploaded after the
					// ZipFile has been closed.
					try(ZipFile zipFile = new ZipFile(new File(zipFolder,targetName)))
					{
						for(File entry : tempFolder.listFiles())
						{
							setMessage(resourceMap.getString("compress.Action.compress",entry));
							if(entry.isDirectory()) zipFile.addFolder(entry);
							else zipFile.addFile(entry);
						}
						file = zipFile.getFile();
					}
					return upload(this, "compress.Action.upload", target, file);
				}
				finally
				{
					container.delete();
				}
			}
			return null;
		}
	}
	
	/**
	 * Judged only on the first selected path and its parent, which must be a real folder accepting
	 * children.
	 */
	public boolean isCompressEnabled()
	{
		TreePath path = getSelectionTargetPath(false);
		ElementReference reference = NodeUtils.getReference(path);
		if(reference == null) return false;
		if(getActionContext().isDisabled("compress", reference)) return false;
		
		TreePath targetPath = path.getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return false;
		if(target.isVirtual()) return false;
		
		if(!target.isChildrenCreatable()) return false;
		return true;
	}
	
	/**
	 * Extracts the selected zip document into a new folder inside its parent; on success that
	 * folder is added and selected.
	 */
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="decompressEnabled")
	public DecompressTask decompress()
	{
		TreePath path = getSelectionTargetPath(false);
		DocumentReference source = NodeUtils.getDocumentReference(path);
		if(source == null) return null;
		
		TreePath targetPath = path.getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return null;
		
		return new DecompressTask(source, target)
		{
			@Override
			protected void succeeded(FolderReference result) {
				new AddNodeRunnable(targetPath, result).select(true).run();
			}
		};
	}
	
	/**
	 * Downloads the zip into temp space, asks for a password on the UI thread when it is
	 * encrypted, extracts it in zip4j's own thread while polling progress, then creates a folder
	 * named after the zip and uploads the extracted files into it. Temp files are deleted in
	 * finally.
	 */
	protected class DecompressTask extends FileMetricsProgressTask<FolderReference>
	{
		private DocumentReference source;
		private FolderReference target;
		
		public DecompressTask(DocumentReference source, FolderReference target)
		{
			this.source = source;
			this.target = target;
		}
		
		@Override
		protected FolderReference doInBackground() throws Exception {
			// A virtual target, such as a search result folder, is replaced by the document's own
			// parent.
			if(target.isVirtual()) target = remoteService.getParent(source);
			
			ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
			FileContainer container = remoteService.getTempFileContainer().getChildFileContainer();
			try
			{
				setMetrics(FileMetrics.getMetrics(source));
				setMessage(resourceMap.getString("decompress.Action.download", source.getName()));
				File file = remoteService.downloadDocument(source, container.createFolder(), TargetOption.DELETE_EXISTING, this);
				if(file == null) throw new OperationException("Failed to download zip file");
				
				try(ZipFile zip = new ZipFile(file))
				{
					// An encrypted archive needs a password; a cancelled prompt cancels this task
					// and returns null.
					if(zip.isEncrypted())
					{
						String password = promptForPassword();
						if(password == null)
						{
							cancel(true);
							return null;
						}
						zip.setPassword(password.toCharArray());
					}
	
					// With run-in-thread set, extractAll returns at once and the loop below
					// watches the monitor.
					zip.setRunInThread(true);
					net.lingala.zip4j.progress.ProgressMonitor monitor = zip.getProgressMonitor();
					File folder = container.createFolder();
					zip.extractAll(folder.getAbsolutePath());
					
					// Polls without sleeping. While zip4j is busy, progress is clamped to 0..100
					// and shown, e.g. a reported 105 shows as 100. Once it is no longer busy the
					// uploads start. Cancelling during extraction ends the loop, asks zip4j to
					// cancel and returns null.
					do
					{
						if(monitor.getState() != net.lingala.zip4j.progress.ProgressMonitor.State.BUSY)
						{
							// The new folder takes the zip's base name, e.g. "photos.zip" gives
							// "photos".
							String targetName = FilenameUtils.getBaseName(file.getName());
							FolderReference folderReference = remoteService.createFolder(target, targetName, null);
							File[] files = folder.listFiles();
							setMetrics(FileMetrics.getMetrics(files,null));
							for(File newFile : files)
							{
								// stop uploading when cancelled, the created folder is still returned
								if(isCancelled()) break;
								upload(this, "decompress.Action.upload", folderReference, newFile);
							}
							return folderReference;
						}
						else
						{
							int percent = Math.min(100, Math.max(0, monitor.getPercentDone()));
							String fileName = monitor.getFileName();
							setMessage(resourceMap.getString("decompress.Action.extract", fileName, percent));
							setProgress(percent);
						}
					}
					while(!isCancelled());
					
					monitor.setCancelAllTasks(true);
					return null; // no success when cancelled
				}
			}
			finally
			{
				if(container != null) container.delete();
			}
		}
		
		/**
		 * Shows the password dialog on the event thread through invokeAndWait, blocking this
		 * worker until answered; fireInput is set to true around the wait. Cancel gives null.
		 */
		protected String promptForPassword() throws InvocationTargetException, InterruptedException
		{
			RunnableWithResult<String> runnable = new RunnableWithResult<String>()
			{
				@Override
				protected String doRun()
				{
					ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
					String title = resourceMap.getString("decompressPasswordDialog.title");
					ComponentFactory factory = ComponentFactory.getInstance();
					JLabel label = factory.createLabel(resourceMap.getString("decompressPasswordDialog.label"));
					JPasswordField input = factory.createPasswordField();
					int result = JOptionPane.showConfirmDialog(getRootComponent(), new Object[] {label,input}, title, JOptionPane.OK_CANCEL_OPTION);
					if(result == JOptionPane.OK_OPTION) return new String(input.getPassword());
					else return null;
				}
			};
			fireInput(true);
			SwingUtilities.invokeAndWait(runnable);
			fireInput(false);
			return runnable.getResult();
		}
	}

    /**
     * Only documents with mime type exactly application/zip qualify, and their parent must be a
     * real folder accepting children.
     */
    public boolean isDecompressEnabled() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return false;
        }

        if (!hasMimeType(reference, new String[]{"application/zip"})) {
            return false;
        }

        if (getActionContext().isDisabled("decompress", reference)) {
            return false;
        }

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


    /**
     * At most three documents, each loaded locally and passed to the desktop print command; none
     * or more than three returns null.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "printEnabled")
    public LoadDocumentsTask print() {
        TreePath[] paths = getSelectionTargetPaths();
        DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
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

    /**
     * The same three-document limit as print, with a veto check per document.
     */
    public boolean isPrintEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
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


    /**
     * Asks with the list of selected elements, then deletes them in a task; declining returns
     * null.
     */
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

    /**
     * Every selected element must be deletable, not frozen and not shown under a parent that is
     * definitely not its primary one. An empty selection passes the loop and gives false at the
     * end.
     */
    public boolean isDeleteEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();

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

            // Only Condition.FALSE blocks here; any other answer lets the element through.
            if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
                return false;
            }

            if (getActionContext().isDisabled("delete", reference)) {
                return false;
            }
        }

        return ArrayUtils.isNotEmpty(paths);
    }


    /**
     * For each selected element, adds aspect P:faw:reviewable with the current user as reviewer
     * and originator, the current time as review date and review set to true, then refreshes its
     * node. Runs on the calling thread, one remote call per element.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "reviewEnabled")
    public void review() {
        TreePath[] paths = getSelectionTargetPaths();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                continue;
            }

            String username = remoteService.getConnectionState().getUser().getUserName();
            Map<String, Object> properties = new HashMap<>();
            properties.put("faw:reviewer", username);
            properties.put("faw:originator", username);

            Calendar now = Calendar.getInstance();
            properties.put("faw:reviewDate", now);
            properties.put("faw:review", Boolean.TRUE);

            reference = remoteService.addAspect(reference, "P:faw:reviewable", properties);

            new ModifyNodeRunnable(reference).run();
        }
    }

    /**
     * Also disabled when the inbox visibility setting is false. Documents must be updatable and
     * not checked out; frozen and virtual elements are excluded.
     */
    public boolean isReviewEnabled() {
        if (isOffline()) {
            return false;
        }

        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (references.length == 0 || paths.length != references.length) {
            return false;
        }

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


    /**
     * Marks the selected element as favorite and refreshes its node with FAVORITE.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "flagAsFavoriteEnabled")
    public void flagAsFavorite() {
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        reference = remoteService.addFavorite(reference);
        new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.FAVORITE).run();
    }

    /**
     * Single element, online, not a favorite yet.
     */
    public boolean isFlagAsFavoriteEnabled() {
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

        if (reference.isFavorite()) {
            return false;
        }

        return true;
    }


    /**
     * Removes the favorite flag and refreshes the node with UNFAVORITE.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "unflagAsFavoriteEnabled")
    public void unflagAsFavorite() {
        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return;
        }

        reference = remoteService.removeFavorite(reference);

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


    /**
     * Opens the remote rules editor for the selected folder, or the root when nothing is selected.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editRulesRemoteEnabled")
    public void editRulesRemote() {
        TreePath path = getSelectionTargetPath(true);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }

        remoteService.editRules(reference, null);
    }

    /**
     * The folder must report permissionable, a single row, online, no veto.
     */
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

        if (!reference.isPermissionable()) {
            return false;
        }

        if (getActionContext().isDisabled("editRulesRemote", reference)) {
            return false;
        }

        return true;
    }

    /**
     * Opens the remote permissions editor for the selected element, or the root when nothing is
     * selected.
     */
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
     * Opens the property dialog only when every element may be edited; returns whether it was
     * shown.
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

    /**
     * One PropertiesDialog covers all elements; each element it returns on OK refreshes its node.
     */
    public void edit(ElementReference... references) {
        if (ArrayUtils.isEmpty(references)) {
            return;
        }

        PropertiesDialog dialog = new PropertiesDialog(remoteService, "explorerForm", references);
        Result<List<ElementReference>> result = dialog.show(getRootComponent());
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

    /**
     * Every element must be updatable and not vetoed; null or empty input disables it.
     */
    public boolean isEditEnabled(ElementReference... references) {
        if (isOffline()) {
            return false;
        }

        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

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


    /**
     * Opens the remote editor for the selected element, or the root when nothing is selected.
     */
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

    /**
     * Elements of type F:st:site are excluded.
     */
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

        if (Objects.equals(reference.getType(), "F:st:site")) {
            return false;
        }

        return true;
    }


    /**
     * Copies the selected document to a folder and name chosen in SaveAsDialog, which starts at
     * the document's nearest folder. The copy runs in a task; on success the target folder becomes
     * the root and the copy is selected once it has loaded.
     */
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

        SaveAsDialog dialog = new SaveAsDialog(remoteService, context.getPath(), reference.getName(), getLabelProvider());
        SaveAsDialog.SaveAsResult result = dialog.show(getRootComponent());

        if (!result.isFinished()) {
            return null;
        }

        // A missing target or one not accepting children returns no task.
        FolderReference target = result.getReference();
        if (target == null || !target.isChildrenCreatable()) {
            return null;
        }

        return new FileMetricsProgressTask<ElementReference>() {

            @Override
            protected ElementReference doInBackground() throws Exception {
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


    /**
     * Hands all selected elements to the remote workflow starter in one call.
     */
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

    /**
     * Every selected element needs no veto, and elements of type F:st:site are excluded.
     */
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

            if (Objects.equals(reference.getType(), "F:st:site")) {
                return false;
            }
        }


        return true;
    }


    /**
     * Opens the remote page of the selected element, or of the root when nothing is selected.
     */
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
     * Null is ignored; otherwise the remote service opens the element's remote page.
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


    /**
     * Refreshes the nearest folder of the selection, or the root when nothing is selected.
     */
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

        // Enabling looks at the selection without the root fallback, so with nothing selected the
        // action is disabled even though it could act on the root.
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

    /**
     * Walks up to the nearest folder node. A loaded and expanded folder reloads in place;
     * otherwise it is reset. Nothing happens when no folder is on the path.
     */
    public void refreshChildren(TreePath path) {
        if (path == null) {
            return;
        }
        RepositoryTreeNode folderNode = null;

        // walk up to the nearest folder node
        while (path != null) {
            // The cast holds for paths of this tree, whose nodes are all RepositoryTreeNodes.
            RepositoryTreeNode node = (RepositoryTreeNode) path.getLastPathComponent();

            Object userObject = node.getUserObject();
            if (userObject instanceof FolderReference) {
                folderNode = node;
                break;

            }
            path = path.getParentPath();
        }

        if (folderNode != null) {
            // The loop breaks before moving up, so path still ends at the folder node here.
            if (folderNode.isLoaded() && tree.isExpanded(path)) {
                folderNode.reload();
            } else {
                folderNode.reset();
            }
        }
    }

    /**
     * Deferred with invokeLater so it runs after model changes queued before it, such as a node
     * just inserted; it replaces the whole selection and optionally scrolls to the row and focuses
     * the tree.
     */
    protected void selectPath(TreePath path, boolean makeVisible) {
        if (path == null) {
            return;
        }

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
     * Searches below parentNode for a node with that element and selects it; returns false when
     * none is loaded.
     */
    protected boolean select(Node<ElementReference> parentNode, ElementReference childReference) {
        Node<?> node = NodeUtils.findNode(parentNode, childReference);
        if (node != null) {
            selectPath(node.getTreePath(), true);
            return true;
        }
        return false;
    }

    /**
     * Opens the dialog at a position taken from the selection by GeoSupport, then returns a task
     * adding P:cm:geographic with the chosen latitude and longitude to every selected element;
     * each result refreshes its node.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "editGeoPositionEnabled")
    public AddAspectTask editGeoPosition() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return null;
        }

        GeoPosition position = GeoSupport.getGeoPosition(references);

        GeoPositionDialog dialog = getGeoPositionDialog();
        dialog.setPosition(position);
        Result<GeoPosition> result = dialog.show(getRootComponent());
        if (result.isFinished()) {
            position = result.getValue();
            Map<String, Object> properties = new HashMap<>();
            properties.put("cm:latitude", position.getLatitude());
            properties.put("cm:longitude", position.getLongitude());

            return new AddAspectTask(remoteService, "P:cm:geographic", properties, references) {

                @Override
                protected void processResult(ElementReference value) {
                    new ModifyNodeRunnable(value).run();
                }
            };
        }
        return null;
    }

    /**
     * Needs the map feature, and every selected element must be updatable, fully loaded and not
     * vetoed.
     */
    public boolean isEditGeoPositionEnabled() {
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

        for (ElementReference reference : references) {
            if (!reference.isUpdatable()) {
                return false;
            }

            if (!reference.isLoaded()) {
                return false;
            }

            if (getActionContext().isDisabled("editGeoPosition", reference)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Opens mapPage with the selected elements under the key DATA.
     */
    @Action(block = Task.BlockingScope.APPLICATION,
            enabledProperty = "showInMapEnabled")
    public void showInMap() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);

        DefaultPageInputMap map = new DefaultPageInputMap("repositoryExplorerPage");
        map.put("DATA", references);

        getWindow().showPage("mapPage", map);
    }

    /**
     * Elements are checked in selection order: a veto before the first element with
     * P:cm:geographic disables it, that element enables it, and later elements are not looked at.
     */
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

    /**
     * Opens the selected document in the viewer page.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "previewInViewerEnabled")
    public void previewInViewer() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        previewInViewer(reference);
    }

    /**
     * Passes the document under the key REFERENCE; null does nothing.
     */
    public void previewInViewer(DocumentReference reference) {
        if (reference == null) {
            return;
        }
        DefaultPageInputMap map = new DefaultPageInputMap("repositoryExplorerPage");
        map.put("REFERENCE", reference);
        getWindow().showPage("viewerPage", map);
    }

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

    /**
     * Previews with a default file opener; returns whether a task was started.
     */
    public boolean executePreview(DocumentReference reference) {
        return executePreview(reference, new FileOpener(desktopService));
    }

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

    /**
     * Preview with a file opener created with false; null without a document.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "previewEnabled")
    public PreviewDocumentTask preview() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        if (reference == null) {
            return null;
        }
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

    /**
     * Asks for a target directory and returns a task downloading every selected element below it;
     * cancelling gives null.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "downloadEnabled")
    public DownloadTask download() {
        TreePath[] paths = getSelectionTargetPaths();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return null;
        }

        Target target = chooseSaveTarget();
        if (target != null) {
            return new DownloadTask(new FileOpener(desktopService), target.getTarget(), references);
        }
        return null;
    }

    /**
     * Every selected element must be present, non-virtual and not vetoed; an empty selection gives
     * false.
     */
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
        return ArrayUtils.isNotEmpty(paths);
    }

    /**
     * Declared without a block scope. A document gets one file, filtered by its extension, which
     * becomes its new content; a folder gets any number of files and directories added. Choosing
     * directories asks once more first.
     */
    @Action(enabledProperty = "uploadEnabled")
    public FileMetricsProgressTask<?> upload() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) {
            return null;
        }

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
     * Asks only when at least one directory is among the files, since whole trees are then
     * uploaded.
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

    /**
     * Also the drop test of the transfer handler. Rejects virtual elements and those checked out
     * regularly or quickly; folders must accept children, documents must be updatable and not
     * frozen.
     */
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
        if (CheckOutSupport.isCheckedOut(reference, false)) {
            return false;
        }
        if (CheckOutSupport.isQuickCheckedOut(remoteService, reference)) {
            return false;
        }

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
        executeUploadFiles(targetPath, callback, files.toArray(new File[files.size()]));
    }

    protected void executeUploadFiles(TreePath targetPath, AbstractReferenceTreeTransferHandler.ImportCallback callback, File... files) {
        executeTask(createUploadTask(targetPath, callback, files));
    }

    /**
     * A document target with exactly one regular file becomes a content update after check-in
     * confirmation; a declined or refused confirmation gives null. Anything else dropped on a
     * document goes to the document's parent folder, e.g. two files dropped on "a.docx" are added
     * next to it. Folders get an UploadTask.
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

    /**
     * Runs the task only after confirmRetarget agrees.
     */
    protected void executeRetarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
        if (confirmRetarget(mode, targetPath, sourcePaths)) {
            executeTask(createRetargetTask(mode, targetPath, sourcePaths));
        }
    }

    /**
     * Nothing moves or copies into a document. Only MOVE asks, showing the target path shortened
     * in the middle to 100 characters with "..."; other modes pass without asking.
     */
    protected boolean confirmRetarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
        ElementReference target = NodeUtils.getReference(targetPath);
        if (target == null) {
            return false;
        }
        if (target instanceof DocumentReference) {
            return false;
        }

        if (RetargetMode.MOVE == mode) {
            // only moves are confirmed by the user
            ElementReferenceLabelProvider labelProvider = getLabelProvider();
            String targetDisplayPath = labelProvider.getDisplayPath(target);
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

    /**
     * Adds a drive mapping from the folder's path to a name the user enters, prefilled with the
     * folder name, then refreshes the node so its drive tag shows the name. A blank or cancelled
     * name changes nothing.
     */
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
        String name = getMountName(reference.getName());
        if (StringUtils.isNotBlank(name)) {
            DriveMapping mapping = drive.getMapping();
            mapping.add(reference.getPath(), name);

            new ModifyNodeRunnable(reference).run();
        }
    }

    protected String getMountName(String prototype) {
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("createMountFolderDialog.title");
        String message = resourceMap.getString("createMountFolderDialog.message");
        return (String) JOptionPane.showInputDialog(getRootComponent(), message, title, JOptionPane.PLAIN_MESSAGE, null, null, prototype);
    }

    /**
     * Needs an available drive that does not map this path yet; a missing or unavailable drive
     * disables it.
     */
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

    /**
     * Removes the folder's drive mapping and refreshes its node so the tag goes away.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "unmountFolderEnabled")
    public void unmountFolder() {
        TreePath path = getSelectionTargetPath(false);
        FolderReference reference = NodeUtils.getFolderReference(path);
        if (reference == null) {
            return;
        }
        Drive drive = getDriveRegistry().getDrive();
        if (drive != null) {
            DriveMapping mapping = drive.getMapping();
            mapping.remove(reference.getPath());

            new ModifyNodeRunnable(reference).run();
        }
    }

    /**
     * Needs an available drive that maps this path already.
     */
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

    /**
     * Opens the selected document in scriptPage.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "editScriptEnabled")
    public void editScript() {
        TreePath path = getSelectionTargetPath(false);
        DocumentReference reference = NodeUtils.getDocumentReference(path);
        getWindow().showPage("scriptPage", reference);
    }

    /**
     * Only mime types that ScriptPage supports.
     */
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

    /**
     * Links jump to their destination here; other elements are passed to other views as a
     * NavigateEvent.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "locateEnabled")
    public void locate() {
        TreePath targetPath = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(targetPath);
        if (reference == null) {
            return;
        }
        if (reference.isLink()) {
            locate(reference);

        } else {
            publishEvent(new NavigateEvent(this, reference));
        }
    }

    /**
     * Looks up the link's destination and shows it: folders become the root, others are selected
     * in their parent. Non-links are ignored.
     */
    public void locate(ElementReference reference) {
        if (reference == null) {
            return;
        }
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
        // Links stay enabled even when the action context disables locate.
        if (getActionContext().isDisabled("locate", reference) && !reference.isLink()) {
            return false;
        }
        return true;
    }

    /**
     * Creates a link in the target folder for each element on the clipboard, as put there by copy
     * or cut, and adds and selects each new link node.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "linkToEnabled")
    public void linkTo() {
        TreePath targetPath = getSelectionTargetPath(true);
        FolderReference targetFolder = NodeUtils.getFolderReference(targetPath);
        if (targetFolder == null) {
            return;
        }
        TreePath[] paths = getPathsFromClipboard();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                ElementReference linkReference = remoteService.createLink(targetFolder, reference);
                new AddNodeRunnable(targetPath, linkReference).select(true).run();
            }
        }
    }

    /**
     * Needs linking switched on and supported by the repository. Virtual targets are refused
     * unless they are search folders, and checked-out elements are not linked.
     */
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
        if (targetFolder.isVirtual() && !(targetFolder instanceof SearchReference)) {
            return false;
        }

        TreePath[] paths = getPathsFromClipboard();
        ElementReference[] references = NodeUtils.getReferences(paths);
        if (ArrayUtils.isEmpty(references)) {
            return false;
        }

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

    /**
     * Adds each clipboard element to the target folder as one more parent; every returned element
     * becomes a selected node there.
     */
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
                List<ElementReference> results = remoteService.addReference(targetFolder, reference);
                for (ElementReference result : results) {
                    new AddNodeRunnable(targetPath, result).select(true).run();
                }
            }
        }
    }

	/**
	 * Tool bar create menu; its items are built in load for the folder at or above the selection
	 * current at that moment.
	 */
	@SuppressWarnings("WeakerAccess")
	protected class CreatePopupMenu extends XDynamicPopupMenu {
		private static final long serialVersionUID = 1L;

		public CreatePopupMenu() {
			super("");
		}

		@Override
		protected void load() {
			TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
			addCreateMenuActions(this, path);
		}
	}

	/**
	 * Tool bar button whose menu lists all markings from the server, sorted with
	 * MarkingComparator, as check items for the selection.
	 */
	@SuppressWarnings("WeakerAccess")
	protected class MarkingsPopupButton extends XPopupMenuButton {
		private static final long serialVersionUID = 1L;

		public MarkingsPopupButton() {
			super(new XDynamicPopupMenu() {
				private static final long serialVersionUID = 1L;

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
			setText(null);
		}
	}

	/**
	 * Publishes a REMOVE event through publishLocalEvent. It names no parent, so TreeSync removes
	 * every node holding the element, under any folder.
	 */
	protected class RemoveNodeRunnable implements Runnable {
		protected ElementReference reference;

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

	/**
	 * Files and folders are each governed by their own switch. Frozen or non-copyable elements,
	 * checked-out documents and working copies block; virtual targets are refused.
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

	/**
	 * Removes the selected element from its parent folder remotely, then removes its nodes from
	 * the tree.
	 */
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
				remoteService.removeReference(parentReference, reference);
				new RemoveNodeRunnable(path).run();
			}
		}
	}

	/**
	 * Only under a parent that is definitely not the element's primary parent, for a single row
	 * while filing is switched on.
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
	 * Reads the tree paths placed on the clipboard by copy or cut. Other clipboard content, or an
	 * error (logged), gives an empty array, never null.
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

	/**
	 * Runs Swing's copy action with the tree as source, so the tree's transfer handler exports the
	 * selection to the clipboard.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "copyEnabled")
	public void copy() {
		javax.swing.Action action = TransferHandler.getCopyAction();
		action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * Every selected element must be copyable and not vetoed; an empty selection gives false.
	 */
	public boolean isCopyEnabled() {
		if (isOffline()) {
			return false;
		}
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

	/**
	 * Same as copy, through Swing's cut action.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "cutEnabled")
	public void cut() {
		javax.swing.Action action = TransferHandler.getCutAction();
		action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * Same rules as delete plus movable: every element must be movable, deletable, not frozen and
	 * not under a non-primary parent.
	 */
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
			if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
				return false;
			}
			if (getActionContext().isDisabled("cut", reference)) {
				return false;
			}
		}
		return ArrayUtils.isNotEmpty(paths);
	}

	/**
	 * Same as copy, through Swing's paste action; the transfer handler decides what to do with the
	 * content.
	 */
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
		// Accepts tree paths, desktop file lists or element transfers; any other clipboard content
		// disables paste.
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

	/**
	 * Needs exactly one clipboard element and a target document of the same type. The check-in
	 * dialog is fixed to a major version with renaming off.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "mergeEnabled")
	public ApplicationTask<DocumentReference, Void> merge() {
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

			CheckOutSupport.CheckInDialogOptions options = new CheckOutSupport.CheckInDialogOptions();
			options.setRenameEnabled(false);
			options.setRename(false);
			// A declined dialog returns no task.
			options.setVersioning(CheckOutSupport.Versioning.MAJOR);
			RepositoryService.CheckInInfo info = confirmCheckIn(getRootComponent(), options, target);
			if (info == null) {
				return null;
			}

			return new ApplicationTask<DocumentReference, Void>() {
				@Override
				protected DocumentReference doInBackground() throws Exception {
					// Merges source into target remotely, then deletes the source by calling run()
					// on a DeleteTask from inside this worker, so both steps share the background
					// thread.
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
	 * The target must be an updatable document, the clipboard must hold exactly one document of
	 * the same type, and the target must not be vetoed.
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
	 * Adds each action the action context marks visible, grouped and divided by separators, with a
	 * named placeholder after each group. The quick edit and quick check-out groups depend on
	 * their switches, and filing on the filing switch.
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

		// The markings button and the create button are added whether or not the action context
		// shows them.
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

		// The separator before checkOut and before download is added only when that action is
		// visible.
		action = actionMap.get("checkOut");
		if (actionContext.isActionVisible(action)) {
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

	/**
	 * Called each time the popup opens. Most entries need their action to be enabled and visible
	 * for the first selected element; open needs only visibility. Some entries, such as compress
	 * or delete, check visibility without an element.
	 */
	protected void fillContextMenu(JPopupMenu menu) {
		SwingActionRegistryContext<Model> actionContext = getActionContext();
		ResourceMap resourceMap = getResourceMap();
		ActionMap actionMap = getActionMap();

		ElementReference reference = NodeUtils.getReference(getSelectionTargetPath(false));

		javax.swing.Action action = actionMap.get("open");
		if (actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("openWith");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("openWindow");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("print");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("compress");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("decompress");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("extractAttachments");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("saveAs");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "open");

		menu.addSeparator();

		// Workflow steps each get their own separator, so accepted and rejected steps stand apart
		// from other groups.
		action = actionMap.get("acceptSimpleWorkflow");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			menu.add(action);
			menu.addSeparator();
		}

		action = actionMap.get("rejectSimpleWorkflow");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			menu.add(action);
			menu.addSeparator();
		}

		menu.addSeparator();

		action = actionMap.get("locate");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("setFolderAsRoot");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("flagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("unflagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		// The markings submenu is always added; its items compute their own enabled state.
		menu.add(new MarkingsMenu());

		menu.addSeparator();

		ActionSupport.addPlaceholder(menu, "navigate");

		menu.addSeparator();

		action = actionMap.get("copy");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("cut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("paste");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("merge");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "copy");

		action = actionMap.get("copyStamp");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		// Local entries are CommandLinkActions, remote entries RemoteLinkActions; each is added
		// only when its own isEnabled holds, and the whole submenu is disabled offline.
		if (actionContext.isVisible("copyLink", reference)) {
			XMenu copyLinkMenu = new XMenu();
			ActionSupport.configureButton(copyLinkMenu, resourceMap, "copyLink");

			XMenu copyLinkLocalMenu = new XMenu(resourceMap.getString("Application.title"));

			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "PREVIEW");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "EDIT");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "SHOW");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);

			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKEDIT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKCHECKOUT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKCHECKIN");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
			}

			copyLinkMenu.add(copyLinkLocalMenu);

			XMenu copyLinkRemoteMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.CLIPBOARD, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				copyLinkRemoteMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.CLIPBOARD, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				copyLinkRemoteMenu.add(action);

			copyLinkMenu.add(copyLinkRemoteMenu);
			copyLinkMenu.setEnabled(!isOffline());

			menu.add(copyLinkMenu);
		}

		// Same structure as the copy-link submenu, writing link files instead; EDIT is not offered
		// here.
		if (actionContext.isVisible("fileLink", reference)) {
			XMenu fileLinkMenu = new XMenu(resourceMap.getString("fileLink.Action.text"));
			ActionSupport.configureButton(fileLinkMenu, resourceMap, "fileLink");

			XMenu fileLinkLocalMenu = new XMenu(resourceMap.getString("Application.title"));

			action = new CommandLinkAction(LinkSystem.FILE, "PREVIEW");
			if (action.isEnabled())
				fileLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.FILE, "SHOW");
			if (action.isEnabled())
				fileLinkLocalMenu.add(action);

			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKEDIT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKCHECKOUT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKCHECKIN");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.FILE, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
			}

			fileLinkMenu.add(fileLinkLocalMenu);

			XMenu fileLinkRemoteMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.FILE, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				fileLinkRemoteMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.FILE, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				fileLinkRemoteMenu.add(action);

			fileLinkMenu.add(fileLinkRemoteMenu);
			fileLinkMenu.setEnabled(!isOffline());

			menu.add(fileLinkMenu);
		}

		menu.addSeparator();

		action = actionMap.get("changeMimeType");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		menu.addSeparator();

		// CreateMenu hides itself when no folder at or above the selection accepts children.
		CreateMenu createMenu = new CreateMenu();
		menu.add(createMenu);

		action = actionMap.get("delete");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("rename");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		menu.addSeparator();

		action = actionMap.get("editSearch");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("edit");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("preview");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("previewInViewer");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		if (isQuickEditingEnabled()) {
			action = actionMap.get("quickEdit");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		if (isQuickCheckOutInEnabled()) {
			action = actionMap.get("quickCheckOut");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
			action = actionMap.get("quickCheckIn");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		action = actionMap.get("checkOut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("checkIn");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("cancelCheckOut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		menu.addSeparator();

		// A rendition submenu follows the download entry and is added only when that menu is
		// enabled for the selected document.
		action = actionMap.get("download");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			JMenuItem downloadItem = menu.add(action);
			DownloadRenditionMenu renditionMenu = new DownloadRenditionMenu(downloadItem.getText(), downloadItem.getIcon(),
					new FileOpener(desktopService));
			if (renditionMenu.isEnabled())
				menu.add(renditionMenu);
		}

		action = actionMap.get("upload");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		menu.addSeparator();

		action = actionMap.get("review");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(actionMap.get("review"));

		menu.addSeparator();

		action = actionMap.get("editScript");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(actionMap.get("editScript"));

		if (isLinkingEnabled()) {
			menu.addSeparator();

			action = actionMap.get("linkTo");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		ActionSupport.addPlaceholder(menu, "linking");

		if (isFilingEnabled()) {
			menu.addSeparator();

			action = actionMap.get("fileTo");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);

			action = actionMap.get("unfileFrom");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);

			ActionSupport.addPlaceholder(menu, "filing");

			GoToMenu goToMenu = new GoToMenu();
			goToMenu.setEnabled(!isOffline());
			menu.add(goToMenu);
		}

		menu.addSeparator();

		action = actionMap.get("showInMap");
		if (isShowMapEnabled() && action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editGeoPosition");
		if (isShowMapEnabled() && action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "maps");

		menu.addSeparator();

		action = actionMap.get("openRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "remote");

		action = actionMap.get("startWorkflowRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "workflow");

		action = actionMap.get("editRulesRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editPermissionsRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "permission");

		// The drive submenu is always added but visible only when mounting or unmounting applies.
		boolean driveVisible = false;
		XMenu driveMenu = new XMenu();
		ActionSupport.configureButton(driveMenu, resourceMap, "drive");

		action = actionMap.get("mountFolder");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			driveMenu.add(action);
			driveVisible = true;
		}

		action = actionMap.get("unmountFolder");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			driveMenu.add(action);
			driveVisible = true;
		}

		driveMenu.setVisible(driveVisible);
		menu.addSeparator();
		menu.add(driveMenu);

		ActionSupport.addPlaceholder(menu, "drive");

		menu.addSeparator();

		action = actionMap.get("sendMailStamp");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("sendMailAttachment");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		// Mail links follow the copy-link pattern and hand the mail to createSendMailStampTask.
		if (actionContext.isVisible("sendMail", reference)) {
			XMenu sendMailMenu = new XMenu(resourceMap.getString("sendMail.Action.text"));
			sendMailMenu.setToolTipText(resourceMap.getString("sendMail.Action.shortDescription"));
			sendMailMenu.setIcon(resourceMap.getIcon("sendMail.Action.icon"));

			XMenu sendLocalLinkMailMenu = new XMenu(resourceMap.getString("Application.title"));

			action = new CommandLinkAction(LinkSystem.MAIL, "PREVIEW");
			if (action.isEnabled())
				sendLocalLinkMailMenu.add(action);
			action = new CommandLinkAction(LinkSystem.MAIL, "SHOW");
			if (action.isEnabled())
				sendLocalLinkMailMenu.add(action);

			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKEDIT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKCHECKOUT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKCHECKIN");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
				action = new CommandLinkAction(LinkSystem.MAIL, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
			}

			sendMailMenu.add(sendLocalLinkMailMenu);

			XMenu sendRemoteLinkMailMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.MAIL, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				sendRemoteLinkMailMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.MAIL, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				sendRemoteLinkMailMenu.add(action);

			sendMailMenu.add(sendRemoteLinkMailMenu);
			sendMailMenu.setEnabled(!isOffline());

			menu.add(sendMailMenu);
		}

		// Send-to needs the send-command switch and an online connection besides visibility.
		if (actionContext.isVisible("sendTo", reference) && isSendCommandEnabled() && !isOffline()) {
			menu.addSeparator();

			XMenu sentToMenu = new XMenu();
			ActionSupport.configureButton(sentToMenu, resourceMap, "sendTo");

			sentToMenu.add(new LocalCommandMenu());

			menu.add(sentToMenu);
		}
	}

	/**
	 * Context menu variant of the markings list, filled when it loads.
	 */
	protected class MarkingsMenu extends XDynamicMenu {
		private static final long serialVersionUID = 1L;

		public MarkingsMenu() {
			ActionSupport.configureButton(this, getResourceMap(), "markings");
		}

		@Override
		public void load() {
			List<Marking> markings = remoteService.getMarkings();
			markings.sort(MarkingComparator.INSTANCE);
			for (Marking marking : markings)
				add(new MarkingItem(marking));
		}
	}

	/**
	 * The path and enabled state are fixed when the context menu is built; isVisible hides the
	 * menu completely while it is disabled.
	 */
	protected class CreateMenu extends XDynamicMenu {
		private static final long serialVersionUID = 1L;
		private TreePath path;

		public CreateMenu() {
			super("");

			ResourceMap resourceMap = getResourceMap();

			setText(resourceMap.getString("create.Action.text"));
			setToolTipText(getText());
			setIcon(resourceMap.getIcon("create.Action.icon"));

			path = getAncestorFolderPath(getSelectionTargetPath(true));
			setEnabled(isCreateMenuEnabled(path));
		}

		@Override
		protected void load() {
			addCreateMenuActions(this, path);
		}

		@Override
		public boolean isVisible() {
			if (!super.isVisible())
				return false;
			return isEnabled();
		}
	}

	/**
	 * Online and a folder that accepts children; the path normally comes from
	 * getAncestorFolderPath.
	 */
	public boolean isCreateMenuEnabled(TreePath path) {
		if (isOffline())
			return false;
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null)
			return false;
		if (!reference.isChildrenCreatable())
			return false;
		return true;
	}

	/**
	 * Where a generated link goes: copied to the clipboard, put into a mail, or written to a link
	 * file.
	 */
	protected enum LinkSystem {
		CLIPBOARD, MAIL, FILE
	}

  /**
   * Offline or without a path nothing is added. Visibility is asked without an element.
   */
  protected void addCreateMenuActions(final XMenuComponent menu, final TreePath path)
  {
    if (!isOffline() && path != null)
    {
      final SwingActionRegistryContext<Model> actionContext = getActionContext();
      final ActionMap actionMap = getActionMap();
      javax.swing.Action action;
      action = actionMap.get("createFolder");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
      action = actionMap.get("createSearch");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
      menu.addSeparator();
      // Templates are read with the cache allowed every time a menu loads; each becomes a
      // CreateFromTemplateAction for path.
      final List<Template> templates = loadTemplates(false);
      for (final Template template : templates)
        menu.add(new CreateFromTemplateAction(path, template));

      action = actionMap.get("selectTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
      {
        menu.addSeparator();
        menu.add(action);
      }
      action = actionMap.get("showMyTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
      {
        menu.addSeparator();
        menu.add(action);
      }
      action = actionMap.get("showTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
    }
  }

  /**
   * Check item for one marking across the whole selection: it shows checked when any selected
   * element has the marking. Toggling adds it to, or removes it from, all selected elements in one
   * call and refreshes each returned node. Selection and enabled state are computed once, when the
   * item is built.
   */
  protected class MarkingItem extends JCheckBoxMenuItem implements ActionListener
  {
    private static final long serialVersionUID = 1L;

    private transient Marking marking;

    public MarkingItem(final Marking marking)
    {
      this.marking = marking;
      setText(marking.getDisplayName());
      setIcon(MarkingPainter.createIcon(marking));
      setEnabled(calculateEnablement());
      setSelected(calculateSelection());
      addActionListener(this);
    }

    /**
     * The new check state decides: for example with two elements, one marked, the item shows
     * checked, and unchecking removes the marking from both.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      final boolean selected = isSelected();
      final TreePath[] paths = getSelectionTargetPaths();
      ElementReference[] references = NodeUtils.getReferences(paths);
      if (selected)
        references = RepositoryExplorer.this.remoteService.addMarking(this.marking, references);
      else
        references = RepositoryExplorer.this.remoteService.removeMarking(this.marking, references);
      for (final ElementReference reference : references)
        new ModifyNodeRunnable(reference).run();
    }

    /**
     * One remote call per element until the first one with the marking.
     */
    protected boolean calculateSelection()
    {
      final TreePath[] paths = getSelectionTargetPaths();
      final ElementReference[] references = NodeUtils.getReferences(paths);
      for (final ElementReference reference : references)
        if (RepositoryExplorer.this.remoteService.hasMarking(reference, this.marking))
          return true;
      return false;
    }

    /**
     * Online with at least one selected element.
     */
    protected boolean calculateEnablement()
    {
      if (isOffline())
        return false;
      final TreePath[] paths = getSelectionTargetPaths();
      final ElementReference[] references = NodeUtils.getReferences(paths);
      return ArrayUtils.isNotEmpty(references);
    }
  }

  /**
   * Lists every parent folder of the selected element. The primary parent goes on top, the others
   * follow in fetch order. Choosing one shows the element under that parent.
   */
  protected class GoToMenu extends XLoadingMenu<FolderReference>
  {
    private static final long serialVersionUID = 1L;
    private transient ElementReference reference;

    public GoToMenu()
    {
      super(false);
      final ResourceMap resourceMap = getResourceMap();
      setText(resourceMap.getString("goToAction.Action.text"));
      final TreePath path = getSelectionTargetPath(false);
      this.reference = NodeUtils.getReference(path);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled()
    {
      // Disabled offline or without a selected element, whatever the superclass says.
      return super.isEnabled() && isOnline() && this.reference != null;
    }

    /** {@inheritDoc} */
    @Override
    protected PageIterator<FolderReference> fetch()
    {
      return new PageIteratorImpl<>(RepositoryExplorer.this.remoteService.getParents(this.reference));
    }

    /** {@inheritDoc} */
    @Override
    protected void process(final FolderReference item)
    {
      addItem(item);
    }

    protected void addItem(final FolderReference item)
    {
      final GoToAction action = new GoToAction(this.reference, item, true);
      // the primary parent goes on top, separated from the others
      if (action.isPrimary())
      {
        insertSeparator(0);
        insert(action, 0);
      }
      else
        add(action);
    }
  }

  /**
   * Each entry sends a command to chosen users and is added only while the named enabled property
   * holds; e.g. QUICKEDIT appears only while quickEditEnabled is true. OPEN_REMOTE and SHOW both
   * depend on openRemoteEnabled.
   */
  protected class LocalCommandMenu extends XDynamicMenu
  {
    private static final long serialVersionUID = 1L;

    public LocalCommandMenu()
    {
      final ResourceMap resourceMap = getResourceMap();
      setText(resourceMap.getString("Application.title"));
    }

    /** {@inheritDoc} */
    @Override
    protected void load()
    {
      SendCommandAction action;
      action = new SendCommandAction("openRemoteEnabled", "OPEN_REMOTE");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("editRemoteEnabled", "OPEN_METADATA_REMOTE");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("editEnabled", "EDIT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("openRemoteEnabled", "SHOW");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("previewEnabled", "PREVIEW");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickEditEnabled", "QUICKEDIT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickCheckOutEnabled", "QUICKCHECKOUT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickCheckInEnabled", "QUICKCHECKIN");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("cancelCheckOutEnabled", "CANCEL_CHECKOUT");
      if (action.isEnabled())
        add(action);
    }
  }

  /**
   * A new dynamic popup on each request; fillContextMenu runs when it loads.
   */
  protected JPopupMenu createTreeContextMenu()
  {
    return new XDynamicPopupMenu()
    {
      private static final long serialVersionUID = 1L;

      /** {@inheritDoc} */
      @Override
      protected void load()
      {
        fillContextMenu(this);
      }
    };
  }

  /**
   * Temp space under the child container named dragndrop.
   */
  protected FileContainer getDndContainer()
  {
    return getRemoteService().getTempFileContainer().getChildFileContainer("dragndrop");
  }

  /**
   * Runs the accept step for the selected element; see executeSimpleWorkflowAction.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "acceptSimpleWorkflowEnabled")
  public void acceptSimpleWorkflow()
  {
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return;
    final SimpleWorkflowStep step = SimpleWorkflow.getAcceptStep(reference);
    if (step != null)
      executeSimpleWorkflowAction(reference, step);
  }

  /**
   * Besides enabling, this renames the passed action to the step's name, so the menu entry reads
   * as that step.
   */
  public boolean isAcceptSimpleWorkflowEnabled(final javax.swing.Action action)
  {
    if (isOffline())
      return false;
    if (isMultiSelection())
      return false;
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return false;
    final SimpleWorkflowStep step = SimpleWorkflow.getAcceptStep(reference);
    if (step != null)
    {
      action.putValue(javax.swing.Action.NAME, step.getName());
      return true;
    }
    return false;
  }

  /**
   * Runs the reject step for the selected element; see executeSimpleWorkflowAction.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "rejectSimpleWorkflowEnabled")
  public void rejectSimpleWorkflow()
  {
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return;
    final SimpleWorkflowStep step = SimpleWorkflow.getRejectStep(reference);
    if (step != null)
      executeSimpleWorkflowAction(reference, step);
  }

  public boolean isRejectSimpleWorkflowEnabled(final javax.swing.Action action)
  {
    if (isOffline())
      return false;
    if (isMultiSelection())
      return false;
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return false;
    final SimpleWorkflowStep step = SimpleWorkflow.getRejectStep(reference);
    if (step != null)
    {
      action.putValue(javax.swing.Action.NAME, step.getName());
      return true;
    }
    return false;
  }

  /**
   * Resolves the element's parent and the step's target folder first; if either is missing nothing
   * runs.
   */
  protected void executeSimpleWorkflowAction(final ElementReference reference, final SimpleWorkflowStep step)
  {
    final FolderReference sourceFolder = this.remoteService.getParent(reference);
    final FolderReference targetFolder = (FolderReference) this.remoteService.getElementById(step.getTargetId(), true);
    if (targetFolder != null && sourceFolder != null)
    {
      // After the server action, both folders are refreshed with CHILDREN so their children
      // reload.
      this.remoteService.executeAction(reference, step.getAction(), null);
      new ModifyNodeRunnable(sourceFolder).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
      new ModifyNodeRunnable(targetFolder).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
    }
  }

  /**
   * Runs attachment extraction for the selected documents in a task; null when there is no
   * selection array.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "extractAttachmentsEnabled")
  public ExtractAttachmentsTask extractAttachments()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    if (paths == null)
      return null;
    return new ExtractAttachmentsTask(paths);
  }

  /**
   * Every selected element must be a document: updatable, not frozen, not virtual, not checked
   * out, with mime type application/vnd.ms-outlook or message/rfc822, without P:cm:attachable, and
   * not vetoed.
   */
  public boolean isExtractAttachmentsEnabled()
  {
    if (isOffline())
      return false;
    final TreePath[] paths = getSelectionTargetPaths();
    final DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
    if (references.length == 0 || paths.length != references.length)
      return false;
    for (final DocumentReference reference : references)
    {
      if (reference.isFrozen())
        return false;
      if (reference.isVirtual())
        return false;
      if (reference.isCheckedOut())
        return false;
      if (!reference.isUpdatable())
        return false;
      final String mimetype = reference.getMimeType();
      if (!"application/vnd.ms-outlook".equals(mimetype) && !"message/rfc822".equals(mimetype))
        return false;
      if (getRemoteService().hasAspect(reference, "P:cm:attachable"))
        return false;
      if (getActionContext().isDisabled("extractAttachments", reference))
        return false;
    }
    return true;
  }

  /**
   * Folders use their display path, other elements their name; null gives null.
   */
  protected String getLinkTitle(final ElementReference reference)
  {
    if (reference == null)
      return null;
    if (reference instanceof FolderReference)
      return getLabelProvider().getDisplayPath(reference);
    return reference.getName();
  }

  /**
   * Copies the stamp for all selected elements as text to the clipboard, titled by getLinkTitle
   * and carrying DefaultStampDecorator's actions.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "copyStampEnabled")
  public void copyStamp()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    copyStamp(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references);
  }

  /**
   * Builds the stamp with the given decorator and copies it as plain text.
   */
  protected void copyStamp(final StampBuilder.StampDecorator decorator, final ElementReference[] references)
  {
    final String stamp = getStampBuilder().build(decorator, references);
    ClipboardSupport.copyText(null, stamp);
  }

  public boolean isCopyStampEnabled()
  {
    if (isOffline())
      return false;
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    if (ArrayUtils.isEmpty(references))
      return false;
    for (final ElementReference reference : references)
      if (getActionContext().isDisabled("copyStamp", reference))
        return false;
    return true;
  }

  /**
   * Mail with the stamp only, no attachments.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "sendMailStampEnabled")
  public FileMetricsProgressTask<File> sendMailStamp()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    return createSendMailStampTask(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references, false);
  }

  /**
   * Mail with the stamp plus documents attached.
   */
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "sendMailAttachmentEnabled")
  public FileMetricsProgressTask<File> sendMailAttachment()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    return createSendMailStampTask(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references, true);
  }

  /**
   * Builds an HTML mail with a localized subject and the stamp as body. With attached, each
   * document within the size limit is downloaded to a temp file and attached; larger ones are left
   * out without notice. The desktop service returns a file for the mail, which is opened on
   * success.
   */
  protected FileMetricsProgressTask<File> createSendMailStampTask(final StampBuilder.StampDecorator decorator, final ElementReference[] references, final boolean attached)
  {
    final ResourceMap resourceMap = getResourceMap();
    return new FileMetricsProgressTask<File>()
    {
      @Override
      protected File doInBackground() throws Exception
      {
        setMetrics(FileMetrics.getMetrics(references));
        final SimpleMimeMailMessage message = new SimpleMimeMailMessage();
        final String subject = resourceMap.getString("mail.stamp.subject");
        message.setSubject(subject);
        final String stamp = getStampBuilder().build(decorator, references);
        message.setText(stamp);
        message.setHtml(true);
        if (attached)
          for (final ElementReference reference : references)
            addAttachment(message, reference);
        return RepositoryExplorer.this.desktopService.createMail(message);
      }

      protected void addAttachment(final SimpleMimeMailMessage message, final ElementReference reference)
      {
        if (reference instanceof DocumentReference)
        {
          // Same limit as isFileSizeConfirmed; at the default, a document of 31457281 bytes is not
          // attached.
          final long fileSize = reference.getSize();
          if (isFileSizeConfirmed(fileSize))
          {
            final DocumentReference documentReference = (DocumentReference) reference;
            final String fileName = reference.getName();
            File target = RepositoryExplorer.this.remoteService.getTempFileContainer().getChildFileContainer().createFile(fileName);
            setMessage(fileName);
            target = RepositoryExplorer.this.remoteService.downloadDocument(documentReference, target, TargetOption.DELETE_EXISTING, this);
            if (target != null)
              message.addAttachment(target);
          }
        }
      }

      @Override
      protected void succeeded(final File result)
      {
        new FileOpener(RepositoryExplorer.this.desktopService).open(result);
      }
    };
  }

  public boolean isSendMailStampEnabled()
  {
    return isSendMailEnabled(false);
  }

  public boolean isSendMailAttachmentEnabled()
  {
    return isSendMailEnabled(true);
  }
	
	/**
	 * For attachments only documents count, and every one must fit the size limit, so a single
	 * oversized document disables the action.
	 */
	protected boolean isSendMailEnabled(boolean attached) {
		if (isOffline()) {
			return false;
		}
		TreePath paths[] = getSelectionTargetPaths();
		ElementReference references[] = attached ? NodeUtils.getDocumentReferences(paths) : NodeUtils.getReferences(paths);
		if (ArrayUtils.isEmpty(references)) {
			return false;
		}
		for (ElementReference reference : references) {
			if (attached) {
				long fileSize = reference.getSize();
				if (!isFileSizeConfirmed(fileSize)) {
					return false;
				}
				if (getActionContext().isDisabled("sendMailAttachment", reference)) {
					return false;
				}
			} else {
				if (getActionContext().isDisabled("sendMailStamp", reference)) {
					return false;
				}
			}
		}
		return true;
	}	

	/**
	 * Link action for one command and one destination. Enabled online with a selection made only
	 * of documents, except for SHOW, which accepts any element.
	 */
	protected class CommandLinkAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private LinkSystem system;
		private CommandDescriptor descriptor;
		private Map<String, String> parameters;
		
		/**
		 * The command's description supplies the text, through a resource key built from
		 * commandLinkFor and the destination name.
		 */
		public CommandLinkAction(LinkSystem system, String commandName) {
			this.system = system;
			this.descriptor = new CommandDescriptor(commandName);
			ResourceMap resourceMap = getResourceMap();
			String name = ActionSupport.createActionName("commandLinkFor", system.name());
			ActionSupport.configureAction(this, resourceMap, name, descriptor.getDescription());
		}
		
		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}
		
		public LinkSystem getSystem() {
			return system;
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}			
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return false;
			}
			for (ElementReference reference : references) {
				if (!(reference instanceof DocumentReference)) {
					if (!descriptor.getCommandName().equals("SHOW")) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * CLIPBOARD copies one hyperlink per element. MAIL builds a mail whose stamp holds only
		 * this command per element. FILE asks for a link file name derived from the first element
		 * and writes a link for that one only.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return;
			}
			descriptor.setSender(remoteService.getConnectionState().getUser().getUserName());
			LinkSystem system = getSystem();
			if (system == LinkSystem.CLIPBOARD) {
				List<ClipboardSupport.Link> links = new ArrayList<>();
				for (ElementReference reference : references) {
					// The same descriptor is reused; its argument is overwritten for each element
					// before its link is built.
					descriptor.setArguments(reference.getIdentity().getIdPart());
					String url = linkService.getCommandLink(descriptor, parameters);
					links.add(new ClipboardSupport.Link(url, getLinkTitle(reference), descriptor.getDescription()));
				}
				ClipboardSupport.copyHyperlink(links.toArray(new ClipboardSupport.Link[links.size()]));
			} else if (system == LinkSystem.MAIL) {
				FileMetricsProgressTask<File> task = createSendMailStampTask(new StampBuilder.StampDecorator() {
							@Override
							public String getTitle(StampBuilder builder, ElementReference reference) {
								return getLinkTitle(reference);
							}
							@Override
							public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
								return Collections.singletonList(getStampBuilder().getCommandAction(descriptor.getCommandName(), reference.getIdentity().getIdPart()));
							}
						}, references, false);
				executeTask(task);
			} else if (system == LinkSystem.FILE) {
				ElementReference reference = references[0];
				Target target = chooseSaveTarget(linkService.getLinkFileName(reference.getName()));
				if (target != null) {
					descriptor.setArguments(reference.getIdentity().getIdPart());
					linkService.writeLinkFile(target.getTarget(), linkService.getCommandLink(descriptor, parameters));
				}
			} else {
				throw new IllegalArgumentException("Unknown link system " + system);
			}
		}
	}
	
	/**
	 * Like CommandLinkAction but pointing at the remote application: DETAILS borrows openRemote's
	 * name, other targets editRemote's. Enabled for any non-empty selection online.
	 */
	protected class RemoteLinkAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private LinkSystem system;
		private LinkService.LinkTarget target;
		private Map<String, String> parameters;

		public RemoteLinkAction(LinkSystem system, LinkService.LinkTarget target) {
			this.system = system;
			this.target = target;
			ResourceMap resourceMap = getResourceMap();
			ActionMap actionMap = getActionMap();
			javax.swing.Action action;
			if (target == LinkService.LinkTarget.DETAILS) {
				action = actionMap.get("openRemote");
			} else {
				action = actionMap.get("editRemote");
			}
			String name = ActionSupport.createActionName("remoteLinkFor", system.name());
			ActionSupport.configureAction(this, resourceMap, name, action.getValue(NAME));
		}

		protected String getName() {
			return (String) getValue(NAME);
		}

		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		public LinkSystem getSystem() {
			return system;
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}			
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return false;
			}
			return true;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return;
			}
			LinkSystem system = getSystem();
			if (system == LinkSystem.CLIPBOARD) {
				List<ClipboardSupport.Link> links = new ArrayList<>();
				for (ElementReference reference : references) {
					String url = linkService.getRemoteLink(reference, this.target, parameters);
					links.add(new ClipboardSupport.Link(url, getLinkTitle(reference), getName()));
				}
				ClipboardSupport.copyHyperlink(links.toArray(new ClipboardSupport.Link[links.size()]));
			} else if (system == LinkSystem.MAIL) {
				FileMetricsProgressTask<File> task = createSendMailStampTask(new StampBuilder.StampDecorator() {
							@Override
							public String getTitle(StampBuilder builder, ElementReference reference) {
								return getLinkTitle(reference);
							}
							@Override
							public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
								return Collections.singletonList(getStampBuilder().getRemoteAction(reference, RemoteLinkAction.this.target));
							}
						}, references, false);
				executeTask(task);
			} else if (system == LinkSystem.FILE) {
				ElementReference reference = references[0];
				Target target = chooseSaveTarget(linkService.getLinkFileName(reference.getName()));
				if (target != null) {
					linkService.writeLinkFile(target.getTarget(), linkService.getRemoteLink(reference, this.target, parameters));
				}
			} else {
				throw new IllegalArgumentException("Unknown link system " + system);
			}
		}
	}	
	
	/**
	 * The label is the parent's display path, shortened in the middle to 150 characters, plus "/",
	 * followed by the element's label unless onlyPath. The icon is the parent's with onlyPath, the
	 * element's otherwise.
	 */
	protected class GoToAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private transient ElementReference reference;
		private transient FolderReference parentReference;
		private boolean primary;
		
		public GoToAction(ElementReference reference, FolderReference parentReference, boolean onlyPath) {
			StringBuilder sb = new StringBuilder();
			if (parentReference != null) {
				String path = getLabelProvider().getDisplayPath(parentReference);
				sb.append(StringUtils.abbreviateMiddle(path, "...", 150));
				sb.append("/");
			}
			if (!onlyPath) {
				sb.append(getLabelProvider().getLabel(reference, ConfigurableLabelProvider.LabelType.LABEL));
			}
			// Primary only when the answer is Condition.TRUE; every other answer counts as not
			// primary.
			primary = reference.isPrimaryParent(parentReference) == Condition.TRUE ? true : false;
			Icon icon = getLabelProvider().getIcon(onlyPath ? parentReference : reference);
			this.putValue(NAME, sb.toString());
			this.putValue(SMALL_ICON, icon);
			this.reference = reference;
			this.parentReference = parentReference;
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline();
		}
		
		public boolean isPrimary() {
			return primary;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			show(reference, parentReference);
		}
	}
		
	/**
	 * Lists the rendition names the server defines for the document, one download action each,
	 * fetched when the menu loads.
	 */
	protected class DownloadRenditionMenu extends XLoadingMenu<String> {
		private static final long serialVersionUID = 1L;
		private transient DocumentReference reference;
		private transient FileOpener opener;
		
		public DownloadRenditionMenu(String name, Icon icon, FileOpener opener) {
			super(false);
			this.setText(name + "...");
			this.setIcon(icon);
			TreePath path = getSelectionTargetPath(false);
			reference = NodeUtils.getDocumentReference(path);
			this.opener = opener;
		}

		/**
		 * Disabled offline, without a document, or for virtual documents.
		 */
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline() && reference != null && !reference.isVirtual(); 
		}		
		
		@Override
		protected PageIterator<String> fetch() {
			return new PageIteratorImpl<>(Arrays.asList(getRemoteService().getThumbnailDefinitions(reference)));
		}
		
		@Override
		protected void process(String rendition) {
			add(new DownloadRenditionAction(reference, rendition, opener));
		}
	}	
	
	/**
	 * The label comes from rendition.<name>.text and falls back to the raw name. It downloads
	 * after the user picks a directory, with a 10 second connect and a 30 minute read timeout,
	 * i.e. 10000 ms and 1800000 ms.
	 */
	protected class DownloadRenditionAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private transient ElementReference reference;
		private String rendition;
		private transient FileOpener opener;
		
		public DownloadRenditionAction(ElementReference reference, String rendition, FileOpener opener) {
			ResourceMap resourceMap = getResourceMap();
			String key = "rendition." + rendition;
			putValue(NAME, Objects.requireNonNullElse(resourceMap.getString(key + ".text"), rendition));
			putValue(SMALL_ICON, resourceMap.getIcon(key + ".icon"));
			this.reference = reference;
			this.rendition = rendition;
			this.opener = opener;
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline() && reference != null && !reference.isVirtual() && rendition != null; 
		}			
	
		@Override
		public void actionPerformed(ActionEvent e) {
			Target target = chooseSaveTarget();
			if (target != null) {
				Number connectTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(10));
				Number readTimeout = Long.valueOf(TimeUnit.MINUTES.toMillis(30));
				executeTask(new DownloadRenditionTask(opener, target.getTarget(), reference, rendition, connectTimeout, readTimeout));
			}
		}
	}
	
	/**
	 * Gets the rendition URL from the service and streams it through a plain URLConnection. When
	 * target is a directory, the file is named after the document's base name plus the extension
	 * that MimeTypeSupport gives for the response content type. Any failure is wrapped in
	 * ServiceException.
	 */
	protected class DownloadRenditionTask extends FileMetricsProgressTask<File> {
		private File target;
		private FileOpener opener;
		private ElementReference reference; 
		private String rendition;
		private Number connectTimeout;
		private Number readTimeout;
		
		public DownloadRenditionTask(FileOpener opener, File target, ElementReference reference, String rendition, Number connectTimeout, Number readTimeout) {
			this.target = target;
			this.opener = opener;
			this.reference = reference;
			this.rendition = rendition;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
		}
		
		@Override
		protected File doInBackground() throws Exception {
			String url = getRemoteService().getThumbnailURL(reference, rendition, true, false);
			try {
				URLConnection connection = new URL(url).openConnection();
				// intValue is enough here; both values fit in an int (10000 and 1800000).
				if (connectTimeout != null) {
					connection.setConnectTimeout(connectTimeout.intValue());
				}
				if (readTimeout != null) {
					connection.setReadTimeout(readTimeout.intValue());
				}
				File file = target;
				if (file.isDirectory()) {
					String extension = MimeTypeSupport.getExtension(connection.getContentType());
					String fileName = FilenameUtils.getBaseName(reference.getName()).concat(extension);
					file = new File(target, fileName);
				}
				try (InputStream stream = connection.getInputStream()) {
					FileUtils.copyInputStreamToFile(stream, file);
				}
				return file;
			} catch (Exception ex) {
				throw new ServiceException("Failed to download rendition", ex);
			}
		}
		
		/**
		 * Asks before opening; an error from the opener is logged, so the download still counts as
		 * done.
		 */
		@Override
		protected void succeeded(File file) {
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException ex) {
					RepositoryExplorer.logger.error("Error opening downloaded rendition " + file, ex);
				}
			}
		}
	}	
	
	/**
	 * Every element gets EDIT and SHOW command links. Documents also get PREVIEW, plus QUICKEDIT
	 * and the quick check-out, check-in and cancel commands while those features are on. Remote
	 * DETAILS and METADATA links come last. Subclasses only supply the title.
	 */
	protected abstract class DefaultStampDecorator extends StampBuilder.StampDecorator {
		@Override
		public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
			String id = reference.getIdentity().getIdPart();
			actions.add(builder.getCommandAction("EDIT", id));
			actions.add(builder.getCommandAction("SHOW", id));
			if (reference instanceof DocumentReference) {
				actions.add(builder.getCommandAction("PREVIEW", id));
				if (isQuickEditingEnabled()) {
					actions.add(builder.getCommandAction("QUICKEDIT", id));
				}
				if (isQuickCheckOutInEnabled()) {
					actions.add(builder.getCommandAction("QUICKCHECKOUT", id));
					actions.add(builder.getCommandAction("QUICKCHECKIN", id));
					actions.add(builder.getCommandAction("CANCEL_CHECKOUT", id));
				}
			}
			actions.add(builder.getRemoteAction(reference, LinkService.LinkTarget.DETAILS));
			actions.add(builder.getRemoteAction(reference, LinkService.LinkTarget.METADATA));
			return actions;
		}
	}
	
	/**
	 * Menu entry that creates an element from one template in the folder at targetPath.
	 */
	protected class CreateFromTemplateAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private TreePath targetPath;
		private transient Template template;
		
		public CreateFromTemplateAction(TreePath targetPath, Template template) {
			this.targetPath = targetPath;
			this.template = template;
			this.putValue(SMALL_ICON, getIcon(template));
			this.putValue(NAME, template.getName());
			String description = template.getDescription();
			this.putValue(LONG_DESCRIPTION, description);
			this.putValue(SHORT_DESCRIPTION, description);
		}

		/**
		 * Without an icon of its own, the application's file view supplies the icon for the
		 * template's file.
		 */
		protected Icon getIcon(Template template) {
			Icon icon = template.getIcon();
			if (icon == null) {
				icon = AbstractViewComponent.getApplication().getFileView().getIcon(template.getFile());
			}
			return icon;
		}
		
		/**
		 * Online, with a path and template, and the path must hold a folder.
		 */
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}
			if (targetPath == null || template == null) {
				return false;
			}
			return NodeUtils.isFolderReference(targetPath);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			createFromTemplate(this.targetPath, this.template);
		}
	}	
	
	/**
	 * Sends the stamp of the selection as the command's single argument, encoded as "BASE64:"
	 * followed by its Base64 text.
	 */
	protected class SendMessageAction extends SendCommandAction {
		private static final long serialVersionUID = 1L;

		public SendMessageAction() {
			super(null, "MESSAGE");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath[] paths = getSelectionTargetPaths();
			ElementReference refs[] = NodeUtils.getReferences(paths);
			String stamp = getStampBuilder().build(new DefaultStampDecorator() {
				@Override
				public String getTitle(StampBuilder builder, ElementReference reference) {
					return getLinkTitle(reference);
				}
			}, refs);
			stamp = "BASE64:" + Base64.encodeBase64String(stamp.getBytes());
			execute(stamp);
		}
	}	

    /**
     * Asks for recipients and sends one command per chosen person, with the current user as
     * sender.
     */
    protected class SendCommandAction extends EnablementAction {
        private static final long serialVersionUID = 1L;

        private CommandDescriptor descriptor;

        public SendCommandAction(String enabledProperty, String commandName, String... arguments) {
            super(RepositoryExplorer.this, enabledProperty);
            this.descriptor = new CommandDescriptor(commandName);
            descriptor.setArguments(arguments);
            // "Name" is the value of Action.NAME, so the command description becomes the menu
            // text.
            putValue("Name", descriptor.getDescription());
        }

        /**
         * Without fixed arguments, the selected element's id part becomes the argument. With fixed
         * arguments, null is passed, and since execute skips setArguments for a null array, the
         * constructor's arguments are kept.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            TreePath path = getSelectionTargetPath(false);
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                execute(descriptor.hasArguments() ? null : reference.getIdentity().getIdPart());
            }
        }

        protected void execute(String... arguments) {
            PersonSelectionDialog personSelectionDialog = new PersonSelectionDialog(remoteService);
            ListResult<Person> result = personSelectionDialog.show(getRootComponent());

            if (result.isFinished()) {
                List<Person> persons = result.getValue();
                for (Person person : persons) {
                    descriptor.setRecipient(person.getUserName());
                    descriptor.setSender(remoteService.getConnectionState().getUser().getUserName());
                    if (arguments != null) descriptor.setArguments(arguments);
                    sendCommand(descriptor);
                }
            }
        }
    }

    /**
     * Logs and returns when no remote service is set.
     */
    protected void sendCommand(CommandDescriptor descriptor) {
        if (remoteService == null) {
            logger.warn("Unable to send command cause no remote service is available");
            return;
        }
        remoteService.sendCommand(descriptor);
    }

    /**
     * Lets the user pick property columns for the selected element, or the root, rebuilds the
     * table columns and saves the layout to the view-state setting.
     */
    @Action(block = Task.BlockingScope.NONE, enabledProperty = "addColumnEnabled")
    public void addColumn() {
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference != null) {
            RepositoryTreeModel model = getTreeModel();
            if (TablePropertySupport.selectColumns(getRootComponent(), remoteService, model, reference)) {
                XTreeTable table = getTree();
                table.setHorizontalScrollEnabled(true);
                table.createDefaultColumnsFromModel();

                Setting setting = getViewStateSetting();
                TablePropertySupport.saveColumns(table, model, setting);
            }
        }
    }

    public boolean isAddColumnEnabled() {
        return true;
    }

    /**
     * Runs once per view and only online. When saved columns load, the columns are rebuilt and the
     * layout is saved back.
     */
    public void restoreColumns() {
        if (isRestored() || isOffline()) {
            return;
        }
        // Marked restored before loading, so a failed load is not retried on the next refresh.
        setRestored(true);
        Setting setting = getViewStateSetting();
        RepositoryTreeModel model = getTreeModel();
        if (TablePropertySupport.loadColumns(remoteService, model, setting)) {
            XTreeTable table = getTree();
            table.setHorizontalScrollEnabled(true);
            table.createDefaultColumnsFromModel();
            TablePropertySupport.saveColumns(table, getTreeModel(), setting);
        }
    }

    /**
     * Starts editing the name cell of the selected row; the rename itself happens when the edit is
     * committed.
     */
    @Action(block = Task.BlockingScope.NONE, enabledProperty = "renameEnabled")
    public void rename() {
        TreePath path = getSelectionTargetPath(false);
        editNameAtPath(path);
    }

    /**
     * Deferred so a freshly inserted row exists first; scrolls to the name column of the row and
     * opens its editor, whose committed value reaches RepositoryTreeNode.setUserObject.
     */
    protected void editNameAtPath(final TreePath path) {
        if (path != null) {
            SwingUtilities.invokeLater(() -> {
                        XTreeTable tree = getTree();
                        int row = tree.getRowForPath(path);
                        int column = tree.getHierarchicalColumn();
                        tree.scrollCellToVisible(row, column);
                        tree.editCellAt(row, column);
                    }
            );
        }
    }

    /**
     * Single row, online, updatable, documents not checked out, no veto.
     */
    public boolean isRenameEnabled() {
        if (isOffline()) return false;
        if (isMultiSelection()) return false;

        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) return false;
        if (!reference.isUpdatable()) return false;
        if (reference instanceof DocumentReference) {
            DocumentReference documentReference = (DocumentReference) reference;
            if (documentReference.isCheckedOut()) {
                return false;
            }
        }
        if (getActionContext().isDisabled("rename", reference)) return false;

        return true;
    }

    /**
     * Lazy node for one element. fetch pages children from the service, processNode inserts the
     * visible ones into the model, and stateChanged updates the view and selects a waiting marker
     * once loading ends. Children are sorted with ElementReferenceComparators.DEFAULT and loading
     * only starts on request, not on access.
     */
    protected class RepositoryTreeNode extends SortableLazyTreeNode<ElementReference> {
        /**
         * Element to select among this node's children once they have loaded; cleared after use.
         */
        private ElementReference marker;

        public RepositoryTreeNode() {
            this(null);
        }

        public RepositoryTreeNode(ElementReference userObject) {
            super(NodeDataComparator.create(ElementReferenceComparators.DEFAULT), null);
            setUserObject(userObject);
            setLoadOnAccess(false);
        }

        public void setMarker(ElementReference marker) {
            this.marker = marker;
        }

        public ElementReference getMarker() {
            return marker;
        }

        /**
         * Ignores null and an equal value. A String comes from the name editor and is turned into
         * a remote rename, whose result replaces the data; e.g. editing "a.txt" to "b.txt" renames
         * remotely. Everything stored passes through the label provider's decorate; any other type
         * throws IllegalArgumentException.
         */
        @Override
        public void setUserObject(Object userObject) {
            if (userObject == null) return;
            if (Objects.equals(userObject, getUserObject())) return;

            if (userObject instanceof String) {
                String newName = (String) userObject;
                userObject = rename(newName);
            }

            if (!(userObject instanceof ElementReference)) {
                throw new IllegalArgumentException("User object has to be an element reference");
            }
            ElementReference reference = (ElementReference) userObject;

            reference = getLabelProvider().decorate(reference);
            userObject = reference;
            super.setUserObject(userObject);
        }

        /**
         * Runs the rename while a busy indicator is shown and returns whatever renameInternal
         * produced.
         */
        protected ElementReference rename(final String newName) {
            RunnableWithResult<ElementReference> runnable = new RunnableWithResult<ElementReference>() {
                @Override
                protected ElementReference doRun() {
                    return renameInternal(newName);
                }
            };

            XBusyIndicator.showWhile(getRootComponent(), runnable);
            return runnable.getResult();
        }

        /**
         * A blank or unchanged name keeps the old element. Otherwise it renames remotely and
         * publishes a modify event, so every other node of the same element updates too.
         */
        protected ElementReference renameInternal(final String newName) {
            ElementReference reference = getUserObject(); // old name

            if (StringUtils.isNotBlank(newName) && !Objects.equals(newName, reference.getName())) {
                reference = remoteService.rename(reference, newName);
                new ModifyNodeRunnable(reference).run();
            }
            return reference;
        }

        /**
         * Folders and folder links can have children; everything else, including a node without
         * data, is a leaf.
         */
        @Override
        public boolean isLeaf() {
            ElementReference reference = getUserObject();
            if (reference == null) return true;
            if (reference.getLinkType() == LinkType.FOLDER) return false;
            if (reference instanceof FolderReference) return false;
            return true;
        }

        /**
         * filter returning true means the node is dropped; others are appended at the end of this
         * node's children.
         */
        @Override
        protected void processNode(Node<ElementReference> node) {
            if (node == null) return;
            if (!filter(node)) {
                RepositoryTreeModel model = getTreeModel();
                model.insertNodeInto(node, this, getChildCount());
            }
        }

        /**
         * Drops nodes whose element is invisible and those the repository hides through show.
         */
        protected boolean filter(Node<ElementReference> node) {
            if (node instanceof RepositoryTreeNode) {
                if (!((RepositoryTreeNode) node).isVisible()) {
                    return true;
                }
            }

            ElementReference reference = node.getUserObject();
            if (!remoteService.getRepository().show(reference)) return true;
            return false;
        }

        /**
         * Runs a pending template reload first. Children are requested with the property types of
         * the current columns so those columns have values right away; each child becomes a new
         * RepositoryTreeNode. A node without data gives an empty page.
         */
        @Override
        protected PageIterator<Node<ElementReference>> fetch() {
            reloadTemplates();
            ElementReference reference = getUserObject();
            if (reference != null) {
                PageIterator<ElementReference> iterator = RepositorySupport.getChildren(getRemoteService(),
                        reference,
                        TablePropertySupport.getPropertyTypes(getTreeModel())
                );

                return new PageIteratorAdapter<>(iterator,
                        new ValueAdapter<ElementReference, Node<ElementReference>>() {
                            @Override
                            public Node<ElementReference> adapt(ElementReference source) {
                                RepositoryTreeNode node = new RepositoryTreeNode(source);
                                return node;
                            }
                        });
            } else {
                return new EmptyPageIterator<>();
            }
        }

        protected boolean isVisible() {
            ElementReference reference = getUserObject();
            if (reference == null) return false;
            return reference.isVisible();
        }

        /**
         * On LOADED the structure change is announced, the name column is fitted to its content,
         * the child count goes to the status bar and a waiting marker is selected later. On
         * LOADING the structure change lets the loading icon show.
         */
        @Override
        protected void stateChanged(LazyMutableTreeNode.NodeState state) {
            if (state == LazyMutableTreeNode.NodeState.LOADED) {
                RepositoryTreeModel model = getTreeModel();
                model.nodeStructureChanged(this);

                // convertColumnIndexToView gives -1 when the name column is hidden, so nothing is
                // adjusted then.
                int columnIndex = getTreeModel().getHierarchicalColumn();
                columnIndex = getTree().convertColumnIndexToView(columnIndex);
                if (columnIndex >= 0) {
                    TableColumn column = getTree().getColumnModel().getColumn(columnIndex);

                    // The width is capped by the column's max width and the control's width, e.g.
                    // max 500 and control 320 gives 320.
                    int max = Math.min(column.getMaxWidth(), getControl().getWidth());
                    getTree().adjustColumn(columnIndex, 4, max);
                }

                int count = getChildCount();
                showLoadCount(count);

                ElementReference marker = getMarker();
                if (marker != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            select(RepositoryTreeNode.this, marker);
                        }
                    });

                    // The runnable holds the local copy, so clearing the field does not affect it;
                    // later reloads then do not select the marker again.
                    setMarker(null);
                }

            } else if (state == LazyMutableTreeNode.NodeState.LOADING) {
                // Marks the structure changed so the renderer can show the loading icon while
                // children arrive.
                RepositoryTreeModel model = getTreeModel();
                model.nodeStructureChanged(this);
            }
        }

        /**
         * Failures are only logged; the node stays as it is.
         */
        @Override
        protected void onLoadFailed(Throwable cause) {
            RepositoryExplorer.logger.warn("Failed to load node", cause);
        }

        /**
         * Shows the running count of fetched children while loading, if enabled.
         */
        @Override
        protected void onLoadProcess(PageFetchTask<Node<ElementReference>> task) {
            if (isShowLoadStatus()) {
                long count = task.getResults();
                showLoadCount(count);
            }
        }

        protected void showLoadCount(long count) {
            String message = getResourceMap().getString("statusBar.load.result.count", count);
            updateStatus(message);
        }

        protected ResourceMap getResourceMap() {
            return RepositoryExplorer.this.getResourceMap();
        }

        /**
         * Nodes of the same class are equal when their elements are equal per NodeUtils.isEqual;
         * TreeSync and findNode rely on element equality rather than node identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            RepositoryTreeNode rhs = (RepositoryTreeNode) obj;
            return NodeUtils.isEqual(getUserObject(), rhs.getUserObject());
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Offline, no load starts.
         */
        @Override
        protected boolean canLoad() {
            return !RepositoryExplorer.this.isOffline();
        }

    }

    /**
     * Column model of the tree table: a fixed list of TableProperty columns, the first being the
     * editable name. Cell values come from ElementReference.getProperty, and sorting wraps each
     * column's comparator through ElementReferenceComparators.
     */
    protected class RepositoryTreeModel extends AbstractSortablePropertyTreeTableModel {
        private static final long serialVersionUID = 1L;

        private transient List<TableProperty> properties;

        private SearchScoreCellRenderer scoreCellRenderer;

        public RepositoryTreeModel(TreeNode root, ResourceMap resourceMap) {
            super(root);
            properties = new ArrayList<>();

            // Name column, 300 wide, editable; setValueAt sends its committed value to the node.
            TableProperty p = new TableProperty("this");
            p.setName(resourceMap.getString("elementReference.name"));
            p.setComparator(ElementReferenceComparators.DEFAULT);
            p.setWidth(300);
            p.setEditable(true);
            p.setPropertyClass(String.class);
            properties.add(p);

            p = new TableProperty("this");
            p.setName(resourceMap.getString("elementReference.labels"));
            p.setPropertyClass(ElementReference.class);
            p.setComparator(ElementReferenceComparators.DEFAULT);
            TagTableCellRenderer tagTableCellRenderer = new TagTableCellRenderer();
            installTableTags(tagTableCellRenderer.getControl());

            // Visible only when the tag control reports tags after installTableTags ran; that hook
            // adds none in this class.
            p.setVisible(tagTableCellRenderer.getControl().hasTags());
            p.setCellRenderer(tagTableCellRenderer);
            properties.add(p);

            p = new TableProperty("type");
            p.setName(resourceMap.getString("elementReference.type"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(new TypeCellRenderer(getRemoteService()));
            properties.add(p);

            p = new TableProperty("cmis:contentStreamMimeType");
            p.setName(resourceMap.getString("elementReference.mimeType"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(new MimeTypeCellRenderer(getRemoteService()));
            properties.add(p);

            p = new TableProperty("modifier");
            p.setName(resourceMap.getString("elementReference.modifier"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
            properties.add(p);

            p = new TableProperty("modifiedDate");
            p.setName(resourceMap.getString("elementReference.modifiedDate"));
            p.setPropertyClass(Calendar.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setWidth(120);
            properties.add(p);

            p = new TableProperty("creator");
            p.setName(resourceMap.getString("elementReference.creator"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
            p.setVisible(false);
            properties.add(p);

            p = new TableProperty("createDate");
            p.setName(resourceMap.getString("elementReference.createDate"));
            p.setPropertyClass(Calendar.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setVisible(false);
            p.setWidth(120);
            properties.add(p);

            p = new TableProperty("size");
            p.setName(resourceMap.getString("elementReference.size"));
            p.setPropertyClass(Long.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setCellRenderer(new ByteCellRenderer());
            p.setVisible(true);
            properties.add(p);

            // Search score, hidden by default and at most 80 wide; its renderer is kept in a field
            // so setRoot can reset it.
            p = new TableProperty("score");
            p.setName(resourceMap.getString("elementReference.score"));
            p.setPropertyClass(BigDecimal.class);
            p.setComparator(ComparableComparator.getInstance());
            SearchScoreCellRenderer renderer = new SearchScoreCellRenderer();
            p.setCellRenderer(renderer);
            p.setMaxWidth(80);
            p.setVisible(false);
            properties.add(p);

            scoreCellRenderer = renderer;
        }

        @Override
        public List<TableProperty> getProperties() {
            return properties;
        }

        /**
         * Columns read from the node's data, not from the node itself.
         */
        @Override
        protected Object unwrapNode(Object node) {
            return ((RepositoryTreeNode) node).getData();
        }

        /**
         * Only the name column is written back; other columns ignore edits.
         */
        @Override
        public void setValueAt(Object value, Object node, int column) {
            if (column == 0) {
                RepositoryTreeNode r = (RepositoryTreeNode) node;
                r.setUserObject(value);
            }
        }

        @Override
        protected Object getPropertyValue(Object object, String propertyName) {
            ElementReference reference = (ElementReference) object;
            return reference.getProperty(propertyName);
        }

        /**
         * Reported as a structure change of the whole parent rather than per inserted index.
         */
        @Override
        public void nodesWereInserted(TreeNode node, int[] childIndices) {
            nodeStructureChanged(node);
        }

        /**
         * Descending order reverses the element comparator; a column without comparator gives
         * null, so it is not sorted.
         */
        @Override
        protected Comparator<?> createNodeComparator(TableProperty property, SortOrder order) {
            Comparator<?> comparator = property.getComparator();
            if (comparator != null) {
                return NodeDataComparator.create(ElementReferenceComparators.create(property.getPropertyName(), comparator, order == SortOrder.DESCENDING));
            }
            return null;
        }

        /**
         * Remembers which descendants were expanded, announces the structure change, which
         * collapses them, then expands them again with refreshOnExpand off so none reloads. The
         * old setting is restored in finally.
         */
        @Override
        protected void onUpdate(TreeNode parent) {
            TreePath path = new TreePath(getPathToRoot(parent));
            Enumeration<?> paths = tree.getExpandedDescendants(path);
            nodeStructureChanged(parent);

            boolean refreshOnExpand = RepositoryExplorer.this.isRefreshOnExpand();
            try {
                setRefreshOnExpand(false);
                while (paths != null && paths.hasMoreElements()) {
                    path = (TreePath) paths.nextElement();
                    tree.expandPath(path);
                }
            } finally {
                setRefreshOnExpand(refreshOnExpand);
            }
        }

        /**
         * Resets the score renderer, installs the root and starts loading it right away.
         */
        @Override
        public void setRoot(TreeNode root) {
            scoreCellRenderer.reset();
            super.setRoot(root);
            if (root instanceof LazyMutableTreeNode) {
                ((LazyMutableTreeNode<?>) root).load();
            }
        }
    }
	
	/**
	 * Uses the remote service and the confirmation size limit.
	 */
	protected TransferHandler createTransferHandler() {
		return new RepositoryTreeTransferHandler(getRemoteService(), getMaxConfirmedFileSize());	
	}
	
	/**
	 * Connects the generic drag-and-drop handler to this view: drops are allowed where uploading
	 * is, moves and copies go through executeRetarget, and files through executeUploadFiles.
	 */
	protected class RepositoryTreeTransferHandler extends AbstractReferenceTreeTransferHandler {

		private static final long serialVersionUID = 1L;

		public RepositoryTreeTransferHandler(RemoteService remoteService, long maxFileSize) {
			super(remoteService, maxFileSize);
		}

		@Override
		protected boolean canImport(ElementReference target) {
			return RepositoryExplorer.this.isUploadEnabled(target);
		}

		/**
		 * When the element is not in the loaded tree, a detached one-node path is built for it.
		 */
		@Override
		protected TreePath getPath(ElementReference reference) {
			Node<ElementReference> node = NodeUtils.findNode(getRootNode(), reference);
			if (node == null) {
				return new TreePath(new RepositoryTreeNode(reference));
			}
			return node.getTreePath();
		}

		/**
		 * A drop on a column other than the name column over a non-folder targets that row's
		 * parent; beyond the last row it targets the root. For example, dropping on the size cell
		 * of "a.txt" targets its folder, while dropping on its name targets the document.
		 */
		@Override
		protected TreePath getPath(TransferHandler.DropLocation dropLocation) {
			JTable.DropLocation dl = (JTable.DropLocation) dropLocation;
			int row = dl.getRow();
			int column = dl.getColumn();
			column = tree.convertColumnIndexToModel(column);
			TreePath path = getSelectionTargetPath(row, true);
			if (column > 0 && !NodeUtils.isFolderReference(path)) {
				return path.getParentPath();
			}
			return path;
		}

		@Override
		protected ElementReference getReference(TreePath path) {
			return NodeUtils.getReference(path);
		}

		@Override
		protected TreePath getSelection(boolean fallbackToRoot) {
			return getSelectionTargetPath(fallbackToRoot);
		}

		@Override
		protected TreePath[] getSelection() {
			return getSelectionTargetPaths();
		}

		@Override
		protected void retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			executeRetarget(mode, targetPath, sourcePaths);
		}

		@Override
		protected void upload(TreePath targetPath, ImportCallback callback, List<File> files) {
			executeUploadFiles(targetPath, callback, files);
		}
	}

	/**
	 * Adds overlays to the tag renderer: a restricted icon at the lower left, a greyed label for
	 * unloaded folders while offline, and a loading icon for folders being loaded. getString gives
	 * the plain label as text.
	 */
	protected class RepositoryTreeCellRenderer extends TagTreeCellRenderer implements StringValue {
		
		private static final long serialVersionUID = 1L;
		
		private transient Icon restrictedIcon;
		private transient OverlayIcon loadingIcon;
		
		public RepositoryTreeCellRenderer(ElementReferenceLabelProvider labelProvider) {
			super(labelProvider);
			
			ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
			this.restrictedIcon = resourceMap.getIcon("common.restricted.icon");
			this.loadingIcon = new OverlayIcon(resourceMap.getImageIcon("common.loading.icon"));
			
			RepositoryExplorer.this.installTreeTags(getControl());
		}

		public Icon getRestrictedIcon() {
			return restrictedIcon;
		}
		
		protected OverlayIcon getLoadingIcon() {
			return loadingIcon;
		}

		/**
		 * Offline, folders whose children never loaded are shown disabled, matching the expand
		 * veto in createControl.
		 */
		protected boolean isFolderDisabled(RepositoryTreeNode node) {
			if (isOffline()) {
				if (!node.isLeaf() && !node.isLoaded()) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		protected void overlay(JLabel label, OverlayIcon icon, JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			RepositoryTreeNode node = (RepositoryTreeNode) value;
			Object userObject = node.getUserObject();
			if (userObject instanceof ElementReference) {
				boolean restricted = ((ElementReference) userObject).isRestricted();
				if (restricted) {
					icon.setSouthWestOverlay(getRestrictedIcon());
				}
			}
			
			if (isFolderDisabled(node)) {
				label.setEnabled(false);
				// Sets the normal icon as the disabled icon, so Swing does not paint a greyed
				// version of it.
				label.setDisabledIcon(label.getIcon());
			} else {
				label.setEnabled(true);
			}
			
			// Folders being loaded show the loading icon instead of their own.
			if (node.isLoading() && !node.isLeaf()) {
				label.setIcon(loadingIcon);
			}
		}

		@Override
		public String getString(Object value) {
			ElementReference reference = getElementReference(value);
			return super.getLabelProvider().getLabel(reference);
		}
	}

	// -------------------------------------------------------------------------
	
	protected void installTreeTags(TagControl control) {
		// Installs, in this order: version, file and folder counts, Q or X for quick check-out or
		// lock, Q when quick-edited content changed, check-out or lock owner, secondary-reference
		// icon, favorite icon, workflow icon, drive mapping name, and marking swatches. Each
		// renderer returns whether its tag shows for the row.
		final ResourceMap resourceMap = getResourceMap();
		control.installTagLabel("",
				Theme.isDark() ? Colors.GRAY : Colors.LIGHTER_GRAY, Colors.WHITE,
				new DocumentTagLabelRenderer() {
					@Override
					protected boolean renderDocumentReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							DocumentReference reference, boolean selected,
							boolean focused) {
						// Shows the document's version; a blank version hides the tag.
						String version = reference.getVersion();
						label.setText(version);
						return StringUtils.isNotBlank(version);
					}
				});
		control.installTagLabel("",
				Theme.isDark() ? Colors.GRAY : Colors.LIGHTER_GRAY, Colors.WHITE,
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						// Non-virtual elements with faw:fileCount show "files/folders", e.g.
						// "12/3".
						if (!reference.isVirtual()) {
							BigInteger fileCount = (BigInteger) reference.getProperty("faw:fileCount"); //$NON-NLS-1$
							BigInteger folderCount = (BigInteger) reference.getProperty("faw:folderCount"); //$NON-NLS-1$
							if (fileCount != null) {
								label.setText(fileCount + "/" + folderCount); //$NON-NLS-1$
								return true;
							}
						}
						return false;
					}
				});
		control.installTagLabel("Q",
				Colors.GREEN, Colors.WHITE,
				new ElementTypeTagLabelRenderer<WorkingReference>(WorkingReference.class) {
					@Override
					protected boolean renderReferenceVisible(
							JComponent taggable, JXLabel label,
									ElementReference parentReference,
									WorkingReference reference,
									boolean selected, boolean focused) {
						// Q when checked out with a quick check-out copy, X for a lock otherwise.
						if (reference.isCheckedOut() && RepositoryExplorer.this.getRemoteService().quickCheckInfo(reference).isCheckedOut()) {
							label.setText("Q"); //$NON-NLS-1$
							return true;
						} else if (reference.isLocked()) {
							label.setText("X"); //$NON-NLS-1$
							return true;
						}
						return false;
					}
		});
		control.installTagLabel("Q",
				Colors.TRUE_BLUE, Colors.WHITE,
				new DocumentTagLabelRenderer() {
					@Override
					protected boolean renderDocumentReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							DocumentReference reference, boolean selected,
							boolean focused) {
						// Shown only while quick-edited content is in state CHANGED.
						SyncState state = RepositoryExplorer.this.getRemoteService().isQuickEditing(reference);
						return state == SyncState.CHANGED;
					}
				});
		control.installTagLabel("",
				Colors.HARVEST_GOLD, Colors.WHITE,
				new ElementTypeTagLabelRenderer<WorkingReference>(WorkingReference.class) {
					@Override
					protected boolean renderReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							WorkingReference reference, boolean selected,
							boolean focused) {
						// Shows the check-out owner, otherwise the lock owner, with "?" for a
						// blank name.
						if (reference.isCheckedOut()) {
							String checkedOutBy = StringUtils.trimToNull(reference.getCheckedOutBy());
							label.setText(checkedOutBy == null? "?" : checkedOutBy); //$NON-NLS-1$
							return true;
						} else if (reference.hasLock()) {
							String lockOwner = StringUtils.trimToNull(reference.getLockOwner());
							label.setText(lockOwner == null? "?" : lockOwner); //$NON-NLS-1$
							return true;
						}
						return false;
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.secondaryReference.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						// Links, and elements under a parent that is definitely not their primary
						// one, get the secondary-reference icon.
						if (reference.isLink()) {
							return true;
						} else if (parentReference instanceof FolderReference) {
							return reference.isPrimaryParent((FolderReference) parentReference) == Condition.FALSE;
						} else {
							return false;
						}
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.favorite.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						// Personal and common favorites both show the icon.
						return reference.isFavorite() || reference.isCommonFavorite();
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.workflow.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						// Elements with aspect P:app:simpleworkflow show the workflow icon.
						return reference.hasAspect("P:app:simpleworkflow");
					}
		});
		control.installTagLabel("",
				Colors.ROYAL_BLUE, Colors.WHITE,
				new FolderTagLabelRenderer() {
					@Override
					protected boolean renderFolderReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							FolderReference reference, boolean selected,
							boolean focused) {
						// Shows the drive mapping name of a folder's path while a drive is
						// available.
						Drive drive = RepositoryExplorer.this.getDriveRegistry().getDrive();
						if (drive != null && drive.isAvailable()) {
							ObjectPath path = reference.getPath();
							if (path != null) {
								DriveMapping mapping = drive.getMapping();
								String name = mapping.get(path);
								if (name != null) {
									label.setText(name);
									return true;
								}
							}
						}
						return false;
					}
		});
		
		// One painter serves every row; it is set up with the row's markings before being given to
		// the label.
		final MarkingsPainter markingsPainter = new MarkingsPainter(12);
		control.installTagLabel(new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						List<Marking> markings = reference.getMarkings();
						if (markings != null && !markings.isEmpty()) {
							markingsPainter.setPrimary(reference.getMarking());
							markingsPainter.setMarkings(markings);
							label.setBackgroundPainter(markingsPainter);
							// 12 pixels per marking, e.g. three markings make the label 36 by 16.
							label.setPreferredSize(new Dimension(markings.size() * 12, 16));
							return true;
						}
						return false;
					}
		});
		
	}
	
	/**
	 * Hook for the labels column; this class installs no tags there.
	 */
	protected void installTableTags(TagControl control) {
	}
	
	// -------------------------------------------------------------------------
	// tasks

	protected class DeleteTask extends FileMetricsProgressTask<Set<String>> {
		/**
		 * DeleteTask deletes the top-most of the given paths one by one, collecting what the
		 * service reports as failed, and publishes each node's removal as it goes. If anything
		 * failed, a partial-delete warning follows on success.
		 */
		private TreePath[] paths;
		
		public DeleteTask(TreePath... paths) {
			this.paths = TreeUtil.getCommonAncestors(paths);
		}
		
		@Override
		protected Set<String> doInBackground() throws Exception {
			Set<String> overallFailed = new HashSet<String>();
			for (TreePath path : paths) {
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					setMessage(reference.getName());
					List<String> failed = RepositoryExplorer.this.remoteService.delete(reference);
					if (failed != null) {
						overallFailed.addAll(failed);
					}
					publish(new RemoveNodeRunnable(path));
				}
			}
			return overallFailed;
		}
		
		@Override
		protected void succeeded(Set<String> result) {
			if (CollectionUtils.isNotEmpty(result)) {
				ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
				String title = resourceMap.getString("partialDeleteDialog.title");
				String message = resourceMap.getString("partialDeleteDialog.message");
				JOptionPane.showMessageDialog(RepositoryExplorer.this.getRootComponent(), message, title, JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Moves or copies dragged or pasted elements into the target folder on a worker thread and
	 * publishes node removals and additions.
	 */
	protected class RetargetTask extends FileMetricsProgressTask<Object> {
		private RetargetMode mode;
		private TreePath targetPath;
		private TreePath[] sourcePaths;

		public RetargetTask(RetargetMode mode, TreePath targetPath, TreePath[] sourcePaths) {
			this.mode = mode;
			this.targetPath = targetPath;
			this.sourcePaths = sourcePaths;
		}

		@Override
		protected Object doInBackground() throws Exception {
			retarget(mode, targetPath, sourcePaths);
			return null;
		}

		/**
		 * Only top-most sources are used. Copies add the results under the target. A move from a
		 * parent that is definitely secondary adds the element to the target and removes it from
		 * that parent; any other move is a real move. After a move with results the source node is
		 * removed and the results added.
		 */
		protected void retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			sourcePaths = TreeUtil.getCommonAncestors(sourcePaths);
			RepositoryTreeNode targetNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			ElementReference targetReference = targetNode.getData();
			if (targetReference instanceof FolderReference) {
				FolderReference targetFolder = (FolderReference) targetReference;
				
				for (TreePath sourcePath : sourcePaths) {
					sourcePath = findPath(sourcePath);
					// A source is skipped when the target lies inside it, e.g. moving /A into
					// /A/B, and the loop stops when cancelled.
					if (sourcePath != null && !sourcePath.isDescendant(targetPath)) {
						if (isCancelled()) {
							return;
						}
						
						FolderReference sourceFolder = NodeUtils.getFolderReference(sourcePath.getParentPath());
						Node<?> sourceNode = NodeUtils.getNode(sourcePath);
						ElementReference sourceReference = NodeUtils.getReference(sourceNode);
						// Dropping a folder onto itself (same id part) does nothing.
						if (!targetFolder.getIdentity().isEqualIdPart(sourceReference.getIdentity())) {
							setMessage(sourceReference.getName());
							List<ElementReference> results;
							if (mode == RetargetMode.COPY) {
								results = RepositoryExplorer.this.remoteService.copyReference(targetFolder, this, sourceReference);
								for (ElementReference result : results) {
									publish(new AddNodeRunnable(targetNode, result));
								}
							} else {
								Condition primary = sourceReference.isPrimaryParent(sourceFolder);
								results = new ArrayList<ElementReference>();
								if (primary == Condition.FALSE) {
									// source folder is a secondary parent:
									// add reference to target and remove from source
									results.addAll(RepositoryExplorer.this.remoteService.addReference(targetFolder, sourceReference));
									if (sourceFolder != null) {
										RepositoryExplorer.this.remoteService.removeReference(sourceFolder, sourceReference);
									}
								} else {
									results.addAll(RepositoryExplorer.this.remoteService.moveReference(targetFolder, sourceReference));
								}
										
								if (!results.isEmpty()) {
									publish(new RemoveNodeRunnable(sourceNode));
									for (ElementReference result : results) {
										publish(new AddNodeRunnable(targetNode, result));
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Returns the path unchanged when visible. Otherwise, as noted inside, the element is
		 * looked up in the loaded tree and the found node's path is used, falling back to the
		 * given one.
		 */
		protected TreePath findPath(TreePath path) {
			if (getTree().isVisible(path)) {
				return path;
			} else {
				// source path might be replaced with updated node instances and
				// must be adjusted
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					Node<ElementReference> node = NodeUtils.findNode(getRootNode(), reference);
					if (node != null) {
						return node.getTreePath();
					}
				}
				return path;
			}
		}
	}

	/**
	 * Copies the template element into the target folder, adds each copy under the target node and
	 * returns the first. With editOnSuccess, the new node's name cell opens for editing.
	 */
	protected class CreateFromTemplateTask extends FileMetricsProgressTask<ElementReference> {
		private RepositoryTreeNode targetNode;
		private ElementReference template;
		private boolean editOnSuccess;
		
		public CreateFromTemplateTask(TreePath targetPath, ElementReference template) {
			this.targetNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			this.template = template;
		}
		
		public void setEditOnSuccess(boolean editOnSuccess) {
			this.editOnSuccess = editOnSuccess;
		}
		
		public boolean isEditOnSuccess() {
			return editOnSuccess;
		}

		@Override
		protected ElementReference doInBackground() throws Exception {
			FolderReference targetFolder = NodeUtils.getFolderReference(targetNode);
			List<ElementReference> results = RepositoryExplorer.this.remoteService.copyReference(targetFolder, this, template); 
			for (final ElementReference result : results) {
				publish(new AddNodeRunnable(targetNode, result));
			}
			return Iterables.getFirst(results, null);
		}
		
		@Override
		protected void succeeded(final ElementReference result) {
			if (result != null && isEditOnSuccess()) {
				Node<ElementReference> node = NodeUtils.findNode(targetNode, result);
				if (node != null) {
					editNameAtPath(node.getTreePath());
				}
			}
			super.succeeded(result);
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. True only for
	 * strict descendants: with base /tmp/x, "a" is inside, while ".." and "" resolve outside or to
	 * the base and give false. I/O errors also give false.
	 */
	private static boolean isWithinDirectory(File directory, File child) {
		try {
			java.nio.file.Path basePath = directory.getCanonicalFile().toPath();
			java.nio.file.Path childPath = child.getCanonicalFile().toPath();
			return !childPath.equals(basePath) && childPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the server action aeim.extract.attachments on each top-most selected document and
	 * collects their parent paths; on success each distinct parent refreshes its children once.
	 */
	protected class ExtractAttachmentsTask extends FileMetricsProgressTask<Set<TreePath>> {
		private TreePath[] paths;

		public ExtractAttachmentsTask(TreePath... paths) {
			this.paths = TreeUtil.getCommonAncestors(paths);
		}

		@Override
		protected Set<TreePath> doInBackground() throws Exception {
			Set<TreePath> result = new HashSet<>();
			for (TreePath path : paths) {
				DocumentReference reference = NodeUtils.getDocumentReference(path);
				if (reference != null) {
					setMessage(reference.getName());
					remoteService.executeAction(reference, "aeim.extract.attachments", null);
					TreePath parentPath = path.getParentPath();
					if (parentPath != null) {
						result.add(parentPath);
					}
				}
			}
			return result;
		}

		@Override
		protected void succeeded(Set<TreePath> result) {
			for (TreePath path : result) {
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
				}
			}
		}
	}

	/**
	 * Uploads a local file as new content of an existing document using the confirmed check-in
	 * info; on success the node is refreshed with CONTENT and selected again.
	 */
	protected class UploadDocumentTask extends FileMetricsProgressTask<DocumentReference> {
		private TreePath path;
		private RepositoryService.CheckInInfo info;
		private DocumentReference reference;
		private File file;

		public UploadDocumentTask(TreePath path, RepositoryService.CheckInInfo info, File file) {
			this.path = path;
			this.info = info;
			this.reference = NodeUtils.getDocumentReference(path);
			this.file = file;
		}

		@Override
		protected DocumentReference doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(file));
			setMessage(file.getName());
			DataSource source = new FileDataSource(file);
			return remoteService.uploadDocument(reference, source, info, this);
		}

		@Override
		protected void succeeded(DocumentReference reference) {
			if (reference != null) {
				new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.CONTENT).run();
				selectPath(path, true);
			}
		}
	}

	/**
	 * Uploads files and directory trees into the folder at targetPath, creating folders
	 * recursively and skipping entries the hidden-file filter rejects. New nodes are published as
	 * they are made. The node of the last top-level entry is returned and selected, and with
	 * editOnSuccess its name opens for editing; if that entry was skipped, nothing is selected.
	 */
	protected class UploadTask extends FileMetricsProgressTask<RepositoryTreeNode> {
		private TreePath targetPath;
		private File[] files;
		private boolean editOnSuccess;

		public UploadTask(TreePath targetPath, File... files) {
			this.targetPath = targetPath;
			this.files = files;
		}

		public void setEditOnSuccess(boolean editOnSuccess) {
			this.editOnSuccess = editOnSuccess;
		}

		public boolean isEditOnSuccess() {
			return editOnSuccess;
		}

		@Override
		protected RepositoryTreeNode doInBackground() throws Exception {
			return uploadFilesInBackground(targetPath, files);
		}

		protected RepositoryTreeNode uploadFilesInBackground(TreePath targetPath, File... files) {
			if (targetPath == null || files == null || files.length == 0) {
				return null;
			}
			// Progress is sized with the same hidden-file filter the upload uses, so skipped files
			// do not count.
			setMetrics(FileMetrics.getMetrics(files, getHiddenFileFilter()));
			RepositoryTreeNode parentNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			RepositoryTreeNode primaryNode = null;
			for (File file : files) {
				primaryNode = uploadFileInBackground(parentNode, file);
			}
			return primaryNode;
		}

		/**
		 * Cancellation is checked per entry, so a cancelled upload stops at the next file, even
		 * inside directories.
		 */
		protected RepositoryTreeNode uploadFileInBackground(RepositoryTreeNode parentNode, File file) {
			if (isCancelled()) {
				return null;
			}
			if (!getHiddenFileFilter().accept(file)) {
				return null;
			}
			setMessage(file.getName());
			RepositoryTreeNode newNode = null;
			FolderReference parentReference = (FolderReference) parentNode.getUserObject();
			if (file.isDirectory()) {
				FolderReference reference = remoteService.createFolder(parentReference, file.getName(), null);
				newNode = new RepositoryTreeNode(reference);
				publishResults(new AddNodeRunnable(parentNode, newNode));
				// Children are listed through the hidden-file filter and uploaded into the new
				// folder node.
				File[] files = file.listFiles(getHiddenFileFilter());
				for (int index = 0; index < files.length; index++) {
					uploadFileInBackground(newNode, files[index]);
				}
			} else {
				DataSource source = new FileDataSource(file);
				DocumentReference reference = remoteService.createDocument(parentReference, source, null, this);
				newNode = new RepositoryTreeNode(reference);
				publishResults(new AddNodeRunnable(parentNode, newNode));
			}
			return newNode;
		}

		@Override
		protected void succeeded(RepositoryTreeNode primaryNode) {
			if (primaryNode == null) {
				return;
			}
			// The node inserted into the tree is looked up under the target node by its reference.
			Node<ElementReference> node = NodeUtils.findNode(NodeUtils.getNode(targetPath, RepositoryTreeNode.class), primaryNode.getUserObject());
			if (node == null) {
				return;
			}
			TreePath newPath = node.getTreePath();
			selectPath(newPath, true);
			if (isEditOnSuccess()) {
				editNameAtPath(newPath);
			}
		}

		/**
		 * Reloads the target folder so it shows what was uploaded before cancelling.
		 */
		@Override
		protected void cancelled() {
			refreshChildren(targetPath);
			super.cancelled();
		}

	}

	/**
	 * Upload used by compress and decompress: directories become folders with their content
	 * inside, files become documents. Returns the top element created. No hidden-file filter and
	 * no cancellation check apply here.
	 */
	protected ElementReference upload(ProgressMonitor monitor, String messageKey, FolderReference parentReference,
			File file) {
		ResourceMap resourceMap = getResourceMap();
		// With a key, the message is the localized text with the file name as argument; without
		// one, the name alone.
		monitor.message(messageKey == null ? file.getName() : resourceMap.getString(messageKey, file.getName()));
		if (file.isDirectory()) {
			parentReference = remoteService.createFolder(parentReference, file.getName(), null);
			for (File childFile : file.listFiles()) {
				upload(monitor, messageKey, parentReference, childFile);
			}
			return parentReference;
		}
		return remoteService.createDocument(parentReference, new FileDataSource(file), null, monitor);
	}

	/**
	 * Documents are written by the service with the given option, errors wrapped in
	 * ApplicationException. Folders become directories under target, or under its parent when
	 * target is a file, filled with all children and given the folder's dates. Cancellation is
	 * checked before each element; names that would resolve outside target are skipped with a
	 * warning.
	 */
	protected File download(ProgressMonitor monitor, String messageKey, ElementReference reference, File target,
			TargetOption option) {
		if (monitor.isCancelled()) {
			return null;
		}
		if (reference == null) {
			return null;
		}
		ResourceMap resourceMap = getResourceMap();
		monitor.message(messageKey == null ? reference.getName() : resourceMap.getString(messageKey, reference.getName()));
		if (reference instanceof DocumentReference) {
			try {
				return remoteService.downloadDocument((DocumentReference) reference, target, option, monitor);
			} catch (Exception e) {
				throw new ApplicationException("Failed to download document " + reference + " caused by: " + e.getMessage(),
						e);
			}
		} else if (reference instanceof FolderReference) {
			if (target.isFile()) {
				target = target.getParentFile();
			}
			File childTarget = new File(target, reference.getName());
			if (!isWithinDirectory(target, childTarget)) {
				logger.warn("Skipping folder with invalid name " + reference.getName());
				return null;
			}
			childTarget.mkdirs();
			// Goes on only if the directory exists after mkdirs, whether just created or already
			// there.
			if (childTarget.exists()) {
				PageIterator<ElementReference> result = remoteService.getChildren(reference);
				// Reads all pages of children, up to Integer.MAX_VALUE elements.
				List<ElementReference> children = PageIteratorSupport.getResult(result, Integer.MAX_VALUE,
						remoteService.getRepository());
				for (ElementReference child : children) {
					if (monitor.isCancelled()) {
						return null;
					}
					download(monitor, messageKey, child, childTarget, option);
				}
				FileSupport.updateTime(childTarget, reference.getModifiedDate(), null, reference.getCreateDate());
			}
			return childTarget;
		}
		return null;
	}

	/**
	 * Downloads each element below target, overwriting existing files. On success it offers to
	 * open the result: the one file or folder when exactly one came back, the target directory
	 * when several did, e.g. three elements open the target directory.
	 */
	protected class DownloadTask extends FileMetricsProgressTask<List<File>> {
		private File target;
		private FileOpener opener;
		private ElementReference[] references;

		public DownloadTask(FileOpener opener, File target, ElementReference... references) {
			this.target = target;
			this.opener = opener;
			this.references = references;
		}

		@Override
		protected List<File> doInBackground() throws Exception {
			List<File> files = new ArrayList<>();
			for (ElementReference reference : references) {
				File file = RepositoryExplorer.this.download(this, null, reference, target, TargetOption.OVERWRITE_EXISTING);
				if (file != null) {
					files.add(file);
				}
			}
			return files;
		}

		@Override
		protected void succeeded(List<File> files) {
			File file = files.size() > 1 ? target : (files.isEmpty() ? null : files.get(0));
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException e) {
					logger.error("Error opening downloaded file " + file, e);
				}
			}
		}
	}

	/**
	 * Sizes progress from all elements first, each feeding the metrics visitor, then quick checks
	 * them in one at a time with the shared info. Cancellation stops between elements; service
	 * events are handed to publish.
	 */
	protected class QuickCheckinTask extends FileMetricsProgressTask<Void> {
		private RepositoryService.CheckInInfo info;
		private WorkingReference[] references;

		public QuickCheckinTask(RepositoryService.CheckInInfo info, WorkingReference... references) {
			this.info = info;
			this.references = references == null ? new WorkingReference[0] : references;
		}

		@Override
		protected Void doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			for (WorkingReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			for (WorkingReference reference : references) {
				if (isCancelled()) {
					return null;
				}
				setMessage(reference.getName());
				RepositoryService.ReferenceNode node = remoteService.quickCheckIn(reference, info, this);
				if (node != null) {
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
			return null;
		}

	}

	/**
	 * Same pattern for quick check-out. A cancelled run returns the nodes done so far. The local
	 * file is opened only when exactly one node came back.
	 */
	protected class QuickCheckoutTask extends FileMetricsProgressTask<List<RepositoryService.ReferenceNode>> {
		private WorkingReference[] references;
		private FileOpener opener;

		public QuickCheckoutTask(FileOpener opener, WorkingReference... references) {
			this.opener = opener;
			this.references = references == null ? new WorkingReference[0] : references;
		}

		@Override
		protected List<RepositoryService.ReferenceNode> doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			for (WorkingReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			List<RepositoryService.ReferenceNode> nodes = new ArrayList<>();
			for (WorkingReference reference : references) {
				if (isCancelled()) {
					return nodes;
				}
				setMessage(reference.getName());
				RepositoryService.ReferenceNode node = remoteService.quickCheckOut(reference, this);
				if (node != null) {
					nodes.add(node);
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
			return nodes;
		}

		@Override
		protected void succeeded(List<RepositoryService.ReferenceNode> result) {
			if (result != null && result.size() == 1) {
				RepositoryService.ReferenceNode node = result.get(0);
				File file = node.getFile();
				if(file != null) {
					try {
						opener.open(file);
					} catch (RuntimeException e) {
						logger.error("Error opening quick checked out reference " + file, e);
					}
				}
			}
		}
	}

	/**
	 * Quick edits each document, reloads its element from the server and publishes a node refresh,
	 * then opens every returned file.
	 */
	protected class QuickEditTask extends FileMetricsProgressTask<List<File>> {
		private DocumentReference[] references;
		private FileOpener opener;

		public QuickEditTask(FileOpener opener, DocumentReference... references) {
			this.opener = opener;
			this.references = references == null ? new DocumentReference[0] : references;
		}

		@Override
		protected List<File> doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			for (DocumentReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			List<File> files = new ArrayList<>();
			for (DocumentReference reference : references) {
				if (isCancelled()) {
					return files;
				}
				setMessage(reference.getName());
				File file = remoteService.quickEdit(reference, this);
				if (file != null) {
					files.add(file);
					reference = remoteService.getElementByReference(reference, true);
					publish(new ModifyNodeRunnable(reference));
				}
			}
			return files;
		}

		@Override
		protected void succeeded(List<File> result) {
			if (result != null) {
				for (File file : result) {
					try {
						opener.open(file);
					} catch (RuntimeException e) {
						logger.error("Error opening quick checked out file " + file, e);
					}
				}
			}
		}
	}

	/**
	 * With confirm, only quick check-outs whose local copy changed ask before cancelling;
	 * everything else is cancelled without asking. Elements that are not checked out are skipped.
	 */
	protected class CancelCheckoutTask extends FileMetricsProgressTask<Void> {
		private WorkingReference[] references;
		private boolean confirm;

		public CancelCheckoutTask(boolean confirm, WorkingReference... references) {
			this.references = references;
			this.confirm = confirm;
		}

		@Override
		protected Void doInBackground() throws Exception {
			if (ArrayUtils.isNotEmpty(references)) {
				for (WorkingReference reference : references) {
					cancelCheckOutInBackground(reference);
				}
			}
			return null;
		}

		public void cancelCheckOutInBackground(WorkingReference reference) throws Exception {
			if (isCancelled()) {
				return;
			}
			if (reference == null) {
				return;
			}
			setMessage(reference.getName());

			if (reference.isCheckedOut() && confirmCancelCheckOut(reference)) {
				RepositoryService.ReferenceNode node = remoteService.cancelCheckOut(reference, this);
				if (node != null) {
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
		}

		/**
		 * Shows the dialog on the event thread and blocks this worker until answered; a null
		 * answer counts as no.
		 */
		protected boolean confirmCancelCheckOut(WorkingReference reference)
				throws InvocationTargetException, InterruptedException {
			if (!confirm) {
				return true;
			}
			RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
			if (!info.isCheckedOut()) {
				return true;
			}
			if (!info.isChanged()) {
				return true;
			}

			RunnableWithResult<Boolean> runnable = new RunnableWithResult<Boolean>() {
				@Override
				protected Boolean doRun() {
					return CheckOutSupport.showCancelQuickCheckOutDialog(getRootComponent(), reference);
				}

			};
			fireInput(true);
			SwingUtilities.invokeAndWait(runnable);
			fireInput(false);
			return BooleanUtils.isTrue(runnable.getResult());
		}
	}

	/**
	 * One element returns its own file or folder so it can be opened; several return target.
	 * Working copies, documents already checked out and those not enabled for check-out are
	 * skipped. Existing files are renamed, not overwritten. Folders are recreated and their
	 * children checked out recursively.
	 */
	protected class CheckoutTask extends FileMetricsProgressTask<File> {
		private File target;
		private FileOpener opener;
		private ElementReference[] references;

		public CheckoutTask(FileOpener opener, File target, ElementReference... references) {
			this.target = target;
			this.opener = opener;
			this.references = references;
		}

		@Override
		protected File doInBackground() throws Exception {
			if (ArrayUtils.getLength(references) == 1) {
				return checkOutInBackground(references[0], target);
			}
			for (ElementReference reference : references) {
				checkOutInBackground(reference, target);
			}
			return target;
		}

		public File checkOutInBackground(ElementReference reference, File target) {
			if (isCancelled()) {
				return null;
			}
			if (reference == null) {
				return null;
			}
			setMessage(reference.getName());
			if (reference instanceof DocumentReference) {
				DocumentReference documentReference = (DocumentReference) reference;
				if (documentReference.isPrivateWorkingCopy()) {
					return null;
				}
				if (documentReference.isCheckedOut()) {
					return null;
				}
				if (!documentReference.isCheckOutEnabled()) {
					return null;
				}
				RepositoryService.ReferenceNode node = remoteService.checkOut(documentReference, target, TargetOption.RENAME_EXISTING, this);
				if (node != null) {
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
					return node.getFile();
				}
			} else if (reference instanceof FolderReference) {
				if (target.isFile()) {
					target = target.getParentFile();
				}
				File childTarget = new File(target, reference.getName());
				if (!isWithinDirectory(target, childTarget)) {
					logger.warn("Skipping folder with invalid name " + reference.getName());
					return null;
				}
				childTarget.mkdirs();
				if (childTarget.exists()) {
					PageIterator<ElementReference> result = remoteService.getChildren(reference);
					List<ElementReference> children = PageIteratorSupport.getResult(result, Integer.MAX_VALUE,
							remoteService.getRepository());
					for (ElementReference child : children) {
						if (isCancelled()) {
							return null;
						}
						checkOutInBackground(child, childTarget);
					}
				}
				return childTarget;
			}
			return null;
		}

		@Override
		protected void succeeded(File file) {
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException e) {
					logger.error("Error opening checked out file " + file, e);
				}
			}
		}
	}

    /**
     * Registry of open options keyed by the enum name, with everything disabled and invisible by
     * default. getOpenOptions returns all options in declaration order when no key is configured,
     * otherwise exactly the configured keys, dropping unknown names after logging them.
     */
    protected static class OpenOptionRegistry extends AbstractActionRegistryContext<OpenOption, ElementReference> {

        public OpenOptionRegistry() {
            setEnabledByDefault(false);
            setVisibleByDefault(false);
        }

        @Override
        protected String actionToKey(OpenOption action) {
            if (action == null) {
                return null;
            }
            return action.name();
        }

        protected OpenOption keyToAction(String key) {
            try {
                return OpenOption.valueOf(key);
            } catch (Exception e) {
                logger.error("Unknown open option: {}", key);
            }
            return null;
        }

        @Override
        protected String actionDescriptionToKey(String actionDescription) {
            return actionDescription;
        }

        /**
         * The key extension is taken from the name as is, e.g. "report.PDF" gives "PDF" and
         * "report" gives "".
         */
        @Override
        protected String elementToExtension(ElementReference element) {
            if (element == null) {
                return null;
            }
            String fileName = element.getName();
            return FilenameUtils.getExtension(fileName);
        }

        protected Collection<OpenOption> getOpenOptions() {
            List<OpenOption> options = new ArrayList<OpenOption>(Arrays.asList(OpenOption.values()));
            Set<String> keys = getRegistry().keySet();
            if (!keys.isEmpty()) {
                options.clear();
                for (String key : keys) {
                    OpenOption option = keyToAction(key);
                    if (option != null) {
                        options.add(option);
                    }
                }
            }
            return options;
        }
    }

    /**
     * Adds or removes the aspect on each element one call at a time and refreshes each node;
     * returns the updated elements.
     */
    protected List<ElementReference> flagWithAspect(TreePath[] paths, String aspect, boolean flag) {
        List<ElementReference> modified = new ArrayList<ElementReference>();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                if (flag) {
                    reference = getRemoteService().addAspect(reference, aspect);
                } else {
                    reference = getRemoteService().removeAspect(reference, aspect);
                }
                new ModifyNodeRunnable(reference).run();
                modified.add(reference);
            }
        }
        return modified;
    }

    protected boolean flagWithAspectEnabled(TreePath[] paths, String aspect, boolean flag,
            Class<? extends ElementReference> type) {
        return flagWithAspectEnabled(paths, aspect, flag, type, null);
    }

    /**
     * True as soon as one element matches the type, may be changed, has a listed mime type when a
     * list is given, and would actually change. A null element before such a match disables it.
     * Example: adding to elements [has it, lacks it] returns true at the second.
     */
    protected boolean flagWithAspectEnabled(TreePath[] paths, String aspect, boolean flag,
            Class<? extends ElementReference> type, String[] mimeTypes) {
        if (isOffline()) {
            return false;
        }
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                return false;
            } else if ((type == null || type.isInstance(reference)) && canChangeAspect(reference) && (ArrayUtils.isEmpty(mimeTypes) || hasMimeType(reference, mimeTypes))) {
                if (flag) {
                    if (!hasAspect(reference, aspect)) {
                        return true;
                    }
                } else {
                    if (hasAspect(reference, aspect)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean hasAspect(ElementReference reference, final String aspectId) {
        if (reference == null) {
            return false;
        }
        return reference.hasAspect(aspectId);
    }

    /**
     * Restricted elements, checked-out documents and working copies cannot have aspects changed.
     */
    protected boolean canChangeAspect(ElementReference reference) {
        if (reference == null) {
            return false;
        }
        if (reference.isRestricted()) {
            return false;
        }
        if (reference instanceof DocumentReference) {
            DocumentReference docReference = (DocumentReference) reference;
            if (docReference.isCheckedOut() || docReference.isPrivateWorkingCopy()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact, case-sensitive comparison against each listed type; a null list, a blank type or a
     * non-document gives false.
     */
    protected boolean hasMimeType(ElementReference reference, final String[] mimeTypes) {
        if (mimeTypes == null) {
            return false;
        }
        if (reference instanceof DocumentReference) {
            String mimeType = ((DocumentReference) reference).getMimeType();
            if (StringUtils.isEmpty(mimeType)) {
                return false;
            } else {
                for (String otherMimeType : mimeTypes) {
                    if (Objects.equals(mimeType, otherMimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows search results as the root: the context's root folder, or a virtual root named after
     * the display name when there is none. Its search root is cleared and a
     * SearchReferenceContentProvider for the context is attached.
     */
    public void search(SearchContext context) {
        FolderReference reference = context.getRoot(getRemoteService());
        if (reference == null) {
            reference = FolderReference.createVirtualRoot(getRemoteService(),
                    ObjectPath.trimToRoot(context.getDisplayName()));
        }
        reference.setSearchRoot(null);
        SearchReferenceContentProvider provider = new SearchReferenceContentProvider(getRemoteService(), context);
        reference.setContentProvider(provider);
        setRoot(reference, null);
    }

    /**
     * Always uses a new virtual root named after the query, with a
     * PropertyQueryReferenceContentProvider attached.
     */
    public void search(PropertyQuery query) {
        FolderReference reference = FolderReference.createVirtualRoot(getRemoteService(),
                ObjectPath.trimToRoot(query.getDisplayName()));
        reference.setSearchRoot(null);
        PropertyQueryReferenceContentProvider provider = new PropertyQueryReferenceContentProvider(getRemoteService(),
                query);
        reference.setContentProvider(provider);
        setRoot(reference, null);
    }

    /**
     * Runs doRun, then selects and optionally edits the node it returns; both steps are deferred
     * with invokeLater. run is final, so subclasses supply only doRun.
     */
    protected abstract class AbstractNodeRunnable implements Runnable {

        private boolean edit;
        private boolean select;

        public AbstractNodeRunnable edit(boolean edit) {
            this.edit = edit;
            return this;
        }

        public AbstractNodeRunnable select(boolean select) {
            this.select = select;
            return this;
        }

        @Override
        public final void run() {
            Node<?> node = doRun();
            if (node != null) {
                TreePath path = node.getTreePath();
                if (select) {
                    selectPath(path, true);
                }
                if (edit) {
                    editNameAtPath(path);
                }
            }
        }

        protected abstract Node<?> doRun();
    }

    /**
     * Publishes an ADD event with the node's element and the parent's folder. TreeSync inserts a
     * new node under each loaded node of that folder, so the node passed in is not inserted
     * itself; only its element is used. The first node inserted or updated is returned.
     */
    protected class AddNodeRunnable extends AbstractNodeRunnable {

        private Node<ElementReference> parentNode;

        private Node<?> node;

        public AddNodeRunnable(TreePath parentPath, ElementReference reference) {
            this(NodeUtils.getNode(parentPath, RepositoryTreeNode.class), new RepositoryTreeNode(reference));
        }

        public AddNodeRunnable(Node<ElementReference> parentNode, ElementReference reference) {
            this(parentNode, new RepositoryTreeNode(reference));
        }

        public AddNodeRunnable(Node<ElementReference> parentNode, Node<?> node) {
            this.parentNode = parentNode;
            this.node = node;
        }

        @Override
        protected Node<?> doRun() {
            if (node != null && parentNode != null) {
                return publishLocalEvent(new ElementReferenceEvent(RepositoryExplorer.this,
                        ElementReferenceEvent.ElementReferenceEventType.ADD, NodeUtils.getReference(node), NodeUtils.getFolderReference(
                                parentNode))).stream().findFirst().orElse(null);
            }
            return null;
        }
    }

    /**
     * Applies the event to this tree first, on the calling thread, then broadcasts it. doOnEvent
     * ignores events whose source is this view, so the tree is not updated twice. Returns the
     * nodes touched.
     */
    protected List<Node<?>> publishLocalEvent(ApplicationEvent event) {
        List<Node<?>> nodes = handleEvent(event);
        publishEvent(event);
        return nodes;
    }

    /**
     * Events from other sources are applied once the control exists; this view's own events were
     * already applied by publishLocalEvent.
     */
    @Override
    protected void doOnEvent(ApplicationEvent event) {
        if (event == null) {
            return;
        }
        if (event.getSource() == this) {
            return;
        }
        if (!isControlCreated()) {
            return;
        }
        handleEvent(event);
    }

    /**
     * Connection changes refresh without reloading and update actions. Element events go through
     * TreeSync. Pin events for this window make their folder or path the root. Other events are
     * ignored. The returned list is what publishLocalEvent hands back.
     */
    protected List<Node<?>> handleEvent(ApplicationEvent event) {
        if (event != null && isControlCreated()) {
            if (event instanceof ConnectionEvent) {
                if (isControlCreated()) {
                    refresh(false);
                    ActionSupport.fireActionsChanged(this);
                }
                return Collections.emptyList();
            } else if (event instanceof ElementReferenceEvent) {
                ElementReferenceEvent referenceEvent = (ElementReferenceEvent) event;
                List<Node<?>> nodes = new ArrayList<Node<?>>();
                handleEvent(referenceEvent, node -> nodes.add(node));
                return nodes;
            } else if (event instanceof PinFolderEvent) {
                PinFolderEvent pinEvent = (PinFolderEvent) event;
                if (pinEvent.isEqualWindow(this)) {
                    FolderReference reference = pinEvent.getReference();
                    if (reference != null) {
                        setRoot(reference, null);
                    } else {
                        ObjectPath path = pinEvent.getPath();
                        if (path != null) {
                            setRoot(path);
                        }
                    }
                    return Collections.singletonList(getRootNode());
                }
                return Collections.emptyList();
            } else {
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    protected void handleEvent(ElementReferenceEvent event, Consumer<Node<ElementReference>> consumer) {
        if (event != null && isControlCreated()) {
            new TreeSync(event, consumer).run();
        }
    }

    /**
     * Visits every node of the current tree and applies one element event to the matching nodes.
     * visit returns -1 after removing a node or replacing the root, 1 for the parent of an ADD and
     * for unloaded nodes, and 0 otherwise.
     */
    protected class TreeSync implements NodeVisitor<ElementReference>, Runnable {

        private ElementReference reference;
        private FolderReference parent;
        private ElementReferenceEvent.ElementReferenceEventType type;
        private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;
        private RepositoryTreeModel model;
        private Consumer<Node<ElementReference>> consumer;

        public TreeSync(ElementReferenceEvent event, Consumer<Node<ElementReference>> consumer) {
            this.reference = event.getReference(getRemoteService(), true);
            this.parent = event.getParent();
            this.type = event.getType();
            this.model = getTreeModel();
            if (event instanceof ElementReferenceModifiedEvent) {
                this.modification = ((ElementReferenceModifiedEvent) event).getModification();
            }
            this.consumer = consumer;
        }

        @Override
        public void run() {
            Object root = getTreeModel().getRoot();
            if (root instanceof RepositoryTreeNode) {
                ((RepositoryTreeNode) root).visit(this);
            }
        }

        @Override
        public int visit(Node<ElementReference> node) {
            if (node == null) {
                return 0;
            }
            ElementReference other = node.getUserObject();
            // Each node equal to the element gets the new data and a repaint; loaded ones also
            // reload their children for CHILDREN. Every match is reported, so an element filed in
            // several folders updates everywhere.
            if (type == ElementReferenceEvent.ElementReferenceEventType.MODIFY) {
                if (NodeUtils.isEqual(other, reference)) {
                    TreePath path = node.getTreePath();
                    node.setUserObject(reference);
                    getTreeModel().nodeChanged(node);
                    if (NodeUtils.isLoaded(node)) {
                        if (ElementReferenceModifiedEvent.Modification.CHILDREN == modification) {
                            refreshChildren(path);
                        }
                    }
                    ActionSupport.fireActionsChanged(RepositoryExplorer.this);
                    consumer.accept(node);
                }
            } else if (type == ElementReferenceEvent.ElementReferenceEventType.REMOVE) {
                if (NodeUtils.isEqual(other, reference)) {
                    Node<ElementReference> parentNode = node.getParent();
                    if (parentNode == null) {
                        if (parent != null) {
                            setRoot(parent, null);
                        } else {
                            setRoot();
                        }
                        return -1;
                    } else if (parent != null) {
                        if (NodeUtils.isEqual(parentNode.getUserObject(), parent)) {
                            model.removeNodeFromParent(node);
                            consumer.accept(node);
                            return -1;
                        }
                    } else {
                        // Without a parent, every matching node is removed but none is reported.
                        model.removeNodeFromParent(node);
                    }
                }
            } else if (type == ElementReferenceEvent.ElementReferenceEventType.ADD) {
                // Only a loaded node of the parent folder changes. A child that already holds the
                // element is updated as MODIFY with CHILDREN; otherwise a new node goes in at
                // index 0. Unloaded parents get nothing, and the element appears once they load.
                if (NodeUtils.isEqual(other, parent)) {
                    if (NodeUtils.isLoaded(node)) {
                        Node<ElementReference> child = node.getChild(reference, (a, b) -> NodeUtils.isEqual(a, b));
                        if (child != null) {
                            type = ElementReferenceEvent.ElementReferenceEventType.MODIFY;
                            modification = ElementReferenceModifiedEvent.Modification.CHILDREN;
                            visit(child);
                        } else {
                            RepositoryTreeNode childNode = new RepositoryTreeNode(reference);
                            model.insertNodeInto(childNode, node, 0);
                            consumer.accept(childNode);
                        }
                    }
                    return 1;
                }
            }
            // Unloaded nodes return 1.
            if (!NodeUtils.isLoaded(node)) {
                return 1;
            }
            return 0;
        }
    }

}
