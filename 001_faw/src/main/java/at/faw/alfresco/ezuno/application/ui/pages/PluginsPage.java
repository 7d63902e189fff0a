/*
 * A Swing page that lists plugin files and lets the user add, install and uninstall them. The
 * refresh action runs a background task that publishes runnables: one clears the list model, then
 * one per plugin found locally through the Spring resource pattern inserts it as installed, and,
 * when the remote service is online, one per matching file in the remote plugin folder inserts it
 * as available. Installing copies a plugin file into the plugin directory, downloading remote
 * plugins to a temporary file first. Uninstalling deletes the local file. Both then refresh the
 * list and offer a restart. The list exists only after createControl, so anything reading the
 * selection or model depends on that call having run.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.RefreshEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.IdentifiableListModel;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.plugin.Plugin;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.TargetOption;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.util.AntPathMatcher;

/*Page listing local and remote plugins, to add, install or uninstall them.*/
public class PluginsPage extends AbstractPage implements ResourceLoaderAware {

    private static final Logger logger = LoggerFactory.getLogger(PluginsPage.class);

    /**
     * Public identifier of this page.
     */
    public static String PAGE_ID = "pluginsPage";
    private RemoteService remoteService;

    /**
     * Target directory that install(Plugin) copies plugin files into.
     */
    private File pluginDirectory;
    /**
     * Spring resource pattern for locating installed plugins. PluginFileFilter also reuses the
     * part after its last slash as a file-name pattern.
     */
    private String pluginScanPattern;

    /**
     * Created in createControl and null until then. getSelection, getModel and the runnables all
     * read it.
     */
    private XList list;

    private ResourceLoader resourceLoader;
    /**
     * Repository path of the remote folder that refresh lists when online.
     */
    private String pluginsRemotePath;

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    @Required
    public void setPluginDirectory(File pluginDirectory) {
        this.pluginDirectory = pluginDirectory;
    }

    public File getPluginDirectory() {
        return pluginDirectory;
    }

    @Required
    public void setPluginScanPattern(String pluginScanPattern) {
        this.pluginScanPattern = pluginScanPattern;
    }

    public String getPluginScanPattern() {
        return pluginScanPattern;
    }

    @Required
    public void setPluginsRemotePath(String pluginsRemotePath) {
        this.pluginsRemotePath = pluginsRemotePath;
    }

    protected String getPluginsRemotePath() {
        return pluginsRemotePath;
    }

    @Override
    public void onAboutToShow() {
        executeRefresh();
    }

    @Override
    public void onAboutToHide() {
    }

    //Asks the user whether the application should be restarted.
    protected boolean confirmRestart() {
        ResourceMap resourceMap = getResourceMap();
        String title = resourceMap.getString("confirmRestartDialog.title");
        String message = resourceMap.getString("confirmRestartDialog.message");
        // Only an explicit Yes counts as consent. No, or closing the dialog, returns false and
        // leaves the application running.
        int result = JOptionPane.showConfirmDialog(getRootComponent(), message, title, JOptionPane.YES_NO_OPTION);
        return JOptionPane.YES_OPTION == result;
    }

    //Opens a DialogWindow to add a new plugin by local search
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "addEnabled")
    public void add() {
        ResourceMap resourceMap = getResourceMap();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(false);
        // The "accept all" filter is switched off, so the chooser only offers files matching the
        // plugin pattern. install(File[]) still filters again, because a typed file name can get
        // past the chooser filter.
        fileChooser.setFileFilter(new PluginFileFilter());
        String title = resourceMap.getString("filechooser.open.file.title");
        fileChooser.setDialogTitle(title);
        int result = fileChooser.showOpenDialog(getRootComponent());
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] files = fileChooser.getSelectedFiles();
            this.install(files);
        }
    }

    public boolean isAddEnabled() {
        return true;
    }

    //installs the selected plugins.
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "installEnabled")
    public void install() {
        List<Plugin> plugins = this.getSelection();
        this.install(plugins);
    }

    public boolean isInstallEnabled() {
        List<Plugin> plugins = this.getSelection();
        // Enabled only when something is selected and every selected entry is non-null and not yet
        // installed. A mix of installed and available plugins therefore disables the action.
        if (plugins.isEmpty()) {
            return false;
        } else {
            for (Plugin plugin : plugins) {
                if (plugin == null) {
                    return false;
                } else if (plugin.isInstalled()) {
                    return false;
                }
            }
        }
        return true;
    }

    //installs the given plugins, refreshes the view and offers a restart
    protected void install(List<Plugin> plugins) {
        if (!CollectionUtils.isEmpty(plugins)) {
            boolean installed = false;
            for (Plugin plugin : plugins) {
                // Plugins that are already installed are skipped. The flag is still set for them,
                // though, so any non-empty list leads to a refresh and the restart prompt.
                if (!plugin.isInstalled()) {
                    // An ApplicationException thrown here stops the loop. Plugins copied before
                    // the failure stay in the plugin directory, and no refresh or prompt happens.
                    this.install(plugin);
                }
                installed = true;
            }
            if (installed) {
                this.executeRefresh();
                if (this.confirmRestart()) {
                    getApplication().restart();
                }
            }
        }
    }

    //installs the accepted files
    protected void install(File[] files) {
        if (!ArrayUtils.isEmpty(files)) {
            PluginFileFilter filter = new PluginFileFilter();
            boolean installed = false;
            for (File file : files) {
                // Files that do not match the plugin name pattern are skipped silently. The
                // refresh and restart prompt only follow if at least one file matched.
                if (filter.accept(file)) {
                    this.install(new Plugin(file));
                    installed = true;
                }
            }
            if (installed) {
                this.executeRefresh();
                if (this.confirmRestart()) {
                    getApplication().restart();
                }
            }
        }
    }

    //used by install(List<Plugin> plugins) and install(File[] files) to install a plugin
    protected void install(Plugin plugin) {
        if (plugin.isInstalled()) {
            logger.info("Plugin is already installed: {}", plugin);
        } else {
            // For a remote plugin this downloads it first, so the existence check below also
            // catches a download that produced no file.
            File file = getPluginFile(plugin);
            if (file == null || !file.exists()) {
                throw new ApplicationException("Failed to install plugin, plugin file does not exist: " + plugin);
            } else {
                try {
                    // The file is copied under its own name. A plugin file with the same name
                    // already in the plugin directory is overwritten by the copy.
                    FileUtils.copyFileToDirectory(file, getPluginDirectory());
                } catch (IOException e) {
                    // The IOException is not passed on, so its cause is lost. Only the plugin
                    // appears in the message.
                    throw new ApplicationException("Failed to install plugin: " + plugin);
                }
                logger.info("Installed plugin: {}", plugin);
            }
        }
    }

    //resolving plugin-file
    protected File getPluginFile(Plugin plugin) {
        if (plugin.isRemote()) {
            return download(plugin);
        } else {
            // For local plugins the location is used directly as a file path.
            return new File(plugin.getLocation());
        }
    }

    //downloads plugin from remote location and saving it into a temporary path.
    protected File download(Plugin plugin) {
        // The temporary file is named after the plugin's file name. FileUtils.copyFileToDirectory
        // keeps that name when install(Plugin) copies it into the plugin directory.
        File file = remoteService.getTempFileContainer().createFile(plugin.getFileName());
        // When offline nothing is downloaded, and the file comes back as createFile produced it.
        // install(Plugin) then throws if that file does not exist.
        if (remoteService.isOnline()) {
            Identity identity = new Identity(plugin.getLocation());
            // The plugin's location is treated as the remote element id. The cast assumes that
            // element is a document.
            DocumentReference reference = (DocumentReference) remoteService.getElementById(identity, true);
            remoteService.downloadDocument(reference, file, TargetOption.OVERWRITE_EXISTING,
                    ProgressMonitor.NO_PROGRESS);
        }
        return file;
    }

    //uninstalles a plugin
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "uninstallEnabled")
    public void uninstall() {
        List<Plugin> plugins = this.getSelection();
        boolean installed = false;
        for (Plugin plugin : plugins) {
            // Remote entries and entries that are not installed are skipped. Only local installed
            // files are deleted.
            if (plugin.isInstalled() && !plugin.isRemote()) {
                File file = new File(plugin.getLocation());
                if (FileUtils.deleteQuietly(file)) {
                    logger.info("Uninstalled plugin: {}", plugin);
                    installed = true;
                } else {
                    // The first failed delete aborts the whole action. Plugins deleted before it
                    // stay deleted, and the list is not refreshed.
                    throw new ApplicationException("Failed to uninstall plugin: " + plugin);
                }
            }
        }
        if (installed) {
            this.executeRefresh();
            if (this.confirmRestart()) {
                getApplication().restart();
            }
        }
    }

    public boolean isUninstallEnabled() {
        List<Plugin> plugins = this.getSelection();
        // Enabled only when the selection is non-empty and every selected entry is non-null and
        // installed.
        if (plugins.isEmpty()) {
            return false;
        } else {
            for (Plugin plugin : plugins) {
                if (plugin == null) {
                    return false;
                } else if (!plugin.isInstalled()) {
                    return false;
                }
            }
        }
        return true;
    }

    //returns a list of selected plugins.
    protected List<Plugin> getSelection() {
        // Returns the selected list values in list order. This throws if called before
        // createControl has created the list.
        return list.getSelectedValuesList();
    }

    //Lists the locally installed plugins and, when online, the plugins available in the remote plugin folder.
    @Action(block = Task.BlockingScope.NONE, enabledProperty = "refreshEnabled")
    public Task<?, ?> refresh() {
        // The task itself never touches the model directly. Every change goes through published
        // runnables, so the clear is published before any insert.
        return new FileMetricsProgressTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                publish(new PluginClearRunnable());
                Resource[] resources = findPluginResources();
                for (Resource resource : resources) {
                    try {
                        // Local resources must resolve to files. Any resource that cannot resolve,
                        // or any plugin that cannot be built from it, is logged and skipped
                        // without ending the scan.
                        Plugin plugin = new Plugin(resource.getFile());
                        plugin.setInstalled(true);
                        publish(new PluginInsertRunnable(plugin));
                    } catch (Throwable e) {
                        logger.error("Failed create plugin information for resource: " + resource);
                    }
                }
                if (remoteService.isOnline()) {
                    // If the remote path does not exist, the remote part is skipped and only local
                    // plugins are listed.
                    FolderReference folder = (FolderReference) remoteService.exists(new ObjectPath(getPluginsRemotePath()));
                    if (folder != null) {
                        PageIterator<ElementReference> iter = remoteService.getChildren(folder);
                        // The remote children are filtered with the same file-name pattern the
                        // file chooser uses, so only plugin-like files become entries.
                        List<ElementReference> references = PageIteratorSupport.getResult(iter, 300,
                                new PluginFileFilter());
                        for (ElementReference reference : references) {
                            try {
                                Plugin plugin = new Plugin(reference);
                                plugin.setInstalled(false);
                                publish(new PluginInsertRunnable(plugin));
                            } catch (Throwable e) {
                                logger.error("Failed create plugin information for reference: " + reference);
                            }
                        }
                    }
                }
                return null;
            }
        };
    }

    protected PluginListModel getModel() {
        return (PluginListModel) list.getModel();
    }

    protected class PluginInsertRunnable implements Runnable {

        private Plugin plugin;

        public PluginInsertRunnable(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void run() {
            // An insert is skipped when the model already contains an equal plugin. Whether two
            // plugins count as equal is decided by the model's contains.
            if (!getModel().contains(plugin)) {
                getModel().add(plugin);
            }
        }
    }

    protected class PluginClearRunnable implements Runnable {
        @Override
        public void run() {
            getModel().clear();
        }
    }

    protected Resource[] findPluginResources() {
        try {
            // Resolves the scan pattern against the Spring-injected resource loader. An
            // IOException is rethrown as an unchecked ApplicationException.
            return ResourcePatternUtils.getResourcePatternResolver(getResourceLoader()).getResources(getPluginScanPattern());
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
    }

    public boolean isRefreshEnabled() {
        // Refresh is enabled only while the remote service is online, even though the task also
        // lists local plugins.
        return remoteService.isOnline();
    }

    protected void executeRefresh() {
        // Runs refresh through the application's action framework rather than calling it directly,
        // so it is handled like an action the user triggered.
        getApplication().executeAction("refresh", this);
    }

    @Override
    protected JComponent createControl() {
        ResourceMap resourceMap = getResourceMap();
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel control = factory.createPanel(new BorderLayout());
        list = factory.createList(new PluginListModel());
        // On non-embedded platforms, HORIZONTAL_WRAP combined with a visible row count of 0 makes
        // Swing wrap cells to fit the list width, laying plugins out as a grid. Embedded platforms
        // get a single vertical column.
        list.setLayoutOrientation(Platform.isEmbedded() ? JList.VERTICAL
                : JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(0);
        //Displays informations for the plugins by creating entries for each plugin and filling them
        //with values from the Plugin-class
        list.setCellRenderer(new LabelProviderListCellRenderer<Plugin>(new PluginLabelProvider(resourceMap),
                BorderFactory.createEmptyBorder(5, 5, 2, 5)));
        control.add(list, BorderLayout.CENTER);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Selection changes alter the results of isInstallEnabled and isUninstallEnabled,
                // so the actions are told to re-evaluate their enabled state.
                ActionSupport.fireActionsChanged(PluginsPage.this);
            }
        });
        //an open trigger calls open(), otherwise a popup trigger shows the context menu
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (MouseSupport.isOpenTrigger(e)) {
                    open();
                } else {
                    showPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Popup triggers are checked on both press and release, because platforms differ
                // on which of the two events reports isPopupTrigger.
                showPopup(e);
            }

            // shows the ContextMenu on a popup trigger. If at most one plugin is selected,
            //the plugin under the cursor gets selected first.
            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // An existing multi-selection is kept, so the menu can act on all of it. With
                    // zero or one item selected, the cell under the cursor becomes the selection.
                    // locationToIndex gives -1 when there is no cell, for example on an empty
                    // list, and then nothing is selected.
                    if (list.getSelectedIndices().length <= 1) {
                        int index = list.locationToIndex(e.getPoint());
                        if (index > -1) {
                            list.setSelectedIndex(index);
                        }
                    }

                    JPopupMenu menu = createContextMenu();
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        list.setTransferHandler(new PluginTransferHandler());
        return control;
    }

    /**
     * The open trigger in createControl calls this method, which has an empty body.
     */
    public void open() {
    }

    //used by createControl to create the ContextMenu for the plugins
    protected JPopupMenu createContextMenu() {
        JPopupMenu menu = new XDynamicPopupMenu() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void load() {
                // Items come from the page's action map, so they are the same Action objects as on
                // the toolbar and share their enabled state.
                ActionMap actionMap = PluginsPage.this.getActionMap();
                this.add(actionMap.get("refresh"));
                this.addSeparator();
                this.add(actionMap.get("install"));
                this.add(actionMap.get("uninstall"));
            }
        };
        return menu;
    }

    @Override
    public JToolBar doCreatePageToolBar() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JToolBar toolBar = factory.createToolBar();
        ActionMap actionMap = getActionMap();
        toolBar.add(actionMap.get("refresh"));
        toolBar.addSeparator();
        // Add is only on the toolbar and not in the context menu. Its enabled property always
        // returns true.
        toolBar.add(actionMap.get("add"));
        toolBar.add(actionMap.get("install"));
        toolBar.add(actionMap.get("uninstall"));
        return toolBar;
    }

    protected boolean isOnline() {
        return remoteService.isOnline();
    }

    @Override
    public void doOnEvent(ApplicationEvent event) {
        super.doOnEvent(event);
        if (event != null) {
            //on RefreshEvent and after isControlCreated, the plugin folder will be refreshed.
            if (event instanceof RefreshEvent) {
                // A RefreshEvent that arrives before createControl is ignored, because the refresh
                // runnables need the list model. onAboutToShow refreshes once the page is shown
                // anyway.
                if (isControlCreated()) {
                    executeRefresh();
                }
                return;
            }
            // Connection and element-reference events get no handling here beyond what the
            // superclass already did.
            if (event instanceof ConnectionEvent) {
                return;
            }
            if (event instanceof ElementReferenceEvent) {
                return;
            }
        }
    }

    //labels for the plugin entries
    protected static class PluginLabelProvider extends AbstractConfigurableLabelProvider<Plugin> {

        private Icon icon;
        private DateFormat dateFormat;
        private ResourceMap resourceMap;

        public PluginLabelProvider(ResourceMap resourceMap) {
            this.resourceMap = resourceMap;
            this.icon = resourceMap.getIcon("plugin.icon");
            this.dateFormat = DateFormat.getDateTimeInstance();
        }

        @Override
        public String getLabel(Plugin plugin, ConfigurableLabelProvider.LabelType type) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            sb.append("<body>");
            sb.append("<p>");
            sb.append("<b>");
            sb.append(plugin.getName());
            sb.append("</b>");
            sb.append("</p>");
            sb.append("<p>");
            sb.append(plugin.getDescription());
            sb.append("</p>");
            sb.append("<p>");
            sb.append(dateFormat.format(plugin.getInstallationDate()));
            sb.append("</p>");
            sb.append("<p>");
            sb.append("<span style='background-color: ");
            if (plugin.isInstalled()) {
                sb.append("green");
            } else {
                sb.append("orange");
            }
            sb.append("; color: ");
            sb.append("white");
            sb.append("'>");
            if (plugin.isInstalled()) {
                sb.append(resourceMap.getString("plugin.status.active.text"));
            } else {
                sb.append(resourceMap.getString("plugin.status.available.text"));
            }
            sb.append("</span>");
            sb.append("</p>");
            sb.append("</html>");
            sb.append("</body>");
            return sb.toString();
        }

        @Override
        public Icon getIcon(Plugin value, ConfigurableLabelProvider.IconType type, int size) {
            // Every plugin gets the same icon, loaded once from the resource map. The requested
            // type and size are ignored.
            return icon;
        }

        @Override
        public Color getColor(Plugin value, ConfigurableLabelProvider.ColorType type) {
            // Returning null applies no colour of its own, leaving colouring to the renderer.
            return null;
        }
    }

    //filefilter for plugins, matching against the last segment of the plugin scan pattern.
    protected class PluginFileFilter extends FileFilter implements Filter<ElementReference> {

        private AntPathMatcher matcher;
        private String pattern;

        public PluginFileFilter() {
            // The pattern is read once at construction, so a later change to the scan pattern only
            // affects filters created afterwards.
            pattern = StringUtils.substringAfterLast(getPluginScanPattern(), "/");
            matcher = new AntPathMatcher();
        }

        @Override
        public boolean accept(File file) {
            return matcher.match(pattern, file.getName());
        }

        @Override
        public String getDescription() {
            // The chooser shows the bare name pattern as the filter's description.
            return pattern;
        }

        @Override
        public boolean matches(ElementReference item) {
            return matcher.match(pattern, item.getName());
        }
    }

    protected class PluginTransferHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts any transfer that offers a Java file list, whatever the files are. Name
            // filtering happens later, in install(File[]).
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (canImport(support)) {
                Transferable transferable = support.getTransferable();
                List<File> files = getFiles(transferable);
                // Dropped files go through the same path as files chosen in add, including
                // filtering, refresh and the restart prompt. The method returns false whether or
                // not anything was installed.
                install(files.toArray(new File[files.size()]));
            }
            return false;
        }

        protected List<File> getFiles(Transferable transferable) {
            try {
                // Any failure to read the transfer data yields an empty list. install(File[]) then
                // does nothing.
                return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Throwable e) {
                return Collections.emptyList();
            }
        }
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    protected ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    /**
     * getModel casts the list's model to this type. createControl installs it as the list's model.
     */
    protected static class PluginListModel extends IdentifiableListModel<Plugin> {

        private static final long serialVersionUID = 1L;

        public PluginListModel() {
        }
    }
}
