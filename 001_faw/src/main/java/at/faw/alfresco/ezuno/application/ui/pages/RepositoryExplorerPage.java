/*
 * Combines a folder navigator, an explorer listing, an optional document viewer and a breadcrumb
 * bar into one split page, and keeps them in step through application events. createControl builds
 * a ContentArea from a layout string that depends on application type and viewer location, then
 * wires the viewer's maximize action and the breadcrumb's root selection back into the page. Page
 * input set before showing is consumed once by refreshExplorer, which decides whether the explorer
 * shows a reference, a site's document library or a search, or just refreshes. Explorer events
 * update the breadcrumb, publish work-context events and reopen the viewer. Registered commands
 * resolve a repository id, force the control to exist through getControl, and hand the reference
 * to the explorer.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceSelectionEvent;
import at.faw.alfresco.ezuno.application.events.PathSelectionEvent;
import at.faw.alfresco.ezuno.application.events.WindowCloseEvent;
import at.faw.alfresco.ezuno.application.events.WorkContextEvent;
import at.faw.alfresco.ezuno.application.events.command.AbstractCommand;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.events.command.CommandRegistry;
import at.faw.alfresco.ezuno.application.exceptions.CommandExecutionException;
import at.faw.alfresco.ezuno.application.ui.components.BreadCrumbComponent;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.RepositoryExplorer;
import at.faw.alfresco.ezuno.application.ui.components.RepositoryNavigator;
import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerListenerAdapter;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerLocation;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.RepositoryViewer;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.application.support.ApplicationType;
import at.faw.swing.FocusTracker;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class RepositoryExplorerPage extends AbstractPage {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorerPage.class);

    /**
     * Used as the page id in the maximize input map, in the SEARCH command's showPage call and in
     * the search root context.
     */
    public static final String PAGE_ID = "repositoryExplorerPage";

    private RemoteService remoteService;

    private RepositoryExplorer repositoryExplorer;

    private RepositoryNavigator repositoryNavigator;

    private BreadCrumbComponent repositoryDirectory;

    private RepositoryViewer repositoryViewer;

    private ContentArea area;

    /**
     * Gate for the viewer: when false, isViewerEnabled reports false whatever viewerEnabled holds,
     * and createControl adds no toggle button.
     */
    private boolean viewerAllowed;
    private boolean viewerEnabled;

    /**
     * Read by createDashboardLayout and createControl, so it must be set before the control is
     * created to affect the layout or the toggle's position.
     */
    private ViewerLocation viewerLocation = ViewerLocation.RIGHT;

    private Settings settings;

    private JToolBar navigatorToolBar;

    /**
     * Started in createControl and stopped only when this page's own window sends a
     * WindowCloseEvent.
     */
    private FocusTracker navigatorFocusTracker;

    private JToolBar explorerToolBar;

    private FocusTracker explorerFocusTracker;

    /**
     * Last reference the viewer opened without error; a content-modified event reopens the viewer
     * only when the changed element equals this one.
     */
    private ElementReference viewerReference;

    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    protected Settings getSettings() {
        return settings;
    }

    @Required
    public void setRepositoryExplorer(RepositoryExplorer repositoryExplorer) {
        this.repositoryExplorer = repositoryExplorer;
    }

    protected RepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    @Required
    public void setRepositoryNavigator(RepositoryNavigator repositoryNavigator) {
        this.repositoryNavigator = repositoryNavigator;
    }

    protected RepositoryNavigator getRepositoryNavigator() {
        return repositoryNavigator;
    }

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    protected RemoteService getRemoteService() {
        return remoteService;
    }

    @Required
    public void setRepositoryViewer(RepositoryViewer repositoryViewer) {
        this.repositoryViewer = repositoryViewer;
    }

    protected RepositoryViewer getRepositoryViewer() {
        return repositoryViewer;
    }

    public void setViewerEnabled(boolean viewerEnabled) {
        this.viewerEnabled = viewerEnabled;
    }

    /**
     * Effective viewer state, true only when both flags are set; for example allowed=false with
     * enabled=true gives false.
     */
    public boolean isViewerEnabled() {
        return isViewerAllowed() && viewerEnabled;
    }

    public void setViewerAllowed(boolean viewerAllowed) {
        this.viewerAllowed = viewerAllowed;
    }

    public boolean isViewerAllowed() {
        return viewerAllowed;
    }

    public void setViewerLocation(ViewerLocation viewerLocation) {
        this.viewerLocation = viewerLocation;
    }

    /**
     * Applies the effective state: when on, shows the "viewer" leaf and opens the explorer's
     * primary selection; when off, hides the leaf and closes every open document. If opening
     * fails, the error is logged and viewerReference keeps its previous value. createControl also
     * calls this once to apply the initial state.
     */
    @Action(selectedProperty = "viewerEnabled")
    public void enableViewer() {

        boolean enabled = isViewerEnabled();
        if (enabled) {
            area.show("viewer");
            ElementReference reference = repositoryExplorer.getPrimarySelection();
            try {
                repositoryViewer.open(reference, null);
                viewerReference = reference;
            } catch (Exception e) {
                logger.error("Error opening viewer for: " + reference, e);
            }
        } else {
            area.hide("viewer");
            repositoryViewer.closeAll();
        }
        // Persists the effective state rather than the raw flag, so false is stored whenever the
        // viewer is not allowed.
        getSettings().getSetting("setting.application.page.repositoryexplorer.viewer.enabled")
                .setValue(Boolean.valueOf(enabled));
    }

    public ViewerLocation getViewerLocation() {
        return viewerLocation;
    }

    /**
     * Page input is read and cleared before use so a later show does not repeat the same
     * navigation; the reload flag matters only in the fallback branch. Afterwards the breadcrumb
     * follows the explorer's root, if it has one.
     */
    protected void refreshExplorer(boolean reload) {
        Object input = getPageInput();
        setPageInput(null);
        if (input instanceof ElementReference) {
            repositoryExplorer.show((ElementReference) input, null);
        } else if (input instanceof Site) {
            repositoryExplorer.setRoot(((Site) input).getDocLibPath());
        } else if (input instanceof SearchContext) {
            repositoryExplorer.search((SearchContext) input);
        } else {
            repositoryExplorer.refresh(reload);
        }
        FolderReference root = repositoryExplorer.getRootReference();
        if (root != null) {
            updateRepositoryDirectory(root.getPath());
        }
    }

    /**
     * Showing the page refreshes without a reload; only onControlCreated passes reload=true.
     */
    @Override
    public void onAboutToShow() {
        refreshExplorer(false);
    }

    @Override
    public void onAboutToHide() {
        // not implemented
    }

    /**
     * Blocks the whole application while the navigator tree and the current explorer folder
     * refresh; the null checks let it run even if a component was never injected.
     */
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "refreshEnabled")
    public void refresh() {
        if (repositoryNavigator != null) {
            repositoryNavigator.refresh();
        }
        if (repositoryExplorer != null) {
            repositoryExplorer.refreshFolder();
        }
    }

    /**
     * Backs the refresh action's enabledProperty, so the action is disabled while the remote
     * service is offline.
     */
    public boolean isRefreshEnabled() {
        return remoteService.isOnline();
    }

    /**
     * Goes through the application rather than calling refresh directly, so the action's blocking
     * scope and enabled state apply.
     */
    protected void executeRefresh() {
        getApplication().executeAction("refresh", this);
    }

    @Action(block = Task.BlockingScope.APPLICATION)
    public void search() {

    }

    /**
     * Returns a layout description whose LEAF names match the keys passed to area.add, show and
     * hide. OUTLOOK stacks the three leaves in a COLUMN, every other type lays them side by side
     * in a ROW; the viewer leaf goes last for RIGHT and first otherwise. Weights are 0.2
     * navigator, 0.6 explorer, 0.2 viewer.
     */
    protected String createDashboardLayout(ApplicationType type) {

        if (ApplicationType.OUTLOOK == type) {
            if (ViewerLocation.RIGHT == getViewerLocation()) {
                return "(COLUMN" + "(LEAF name=navigator weight=0.2)" + "(LEAF name=explorer weight=0.6)"
                        + "(LEAF name=viewer weight=0.2)" + ")";
            } else {
                return "(COLUMN" + "(LEAF name=viewer weight=0.2)" + "(LEAF name=navigator weight=0.2)"
                        + "(LEAF name=explorer weight=0.6)" + ")";
            }
        }

        if (ViewerLocation.RIGHT == getViewerLocation()) {
            return "(ROW" + "(LEAF name=navigator weight=0.2)" + "(LEAF name=explorer weight=0.6)"
                    + "(LEAF name=viewer weight=0.2)" + ")";
        } else {
            return "(ROW" + "(LEAF name=viewer weight=0.2)" + "(LEAF name=navigator weight=0.2)"
                    + "(LEAF name=explorer weight=0.6)" + ")";
        }

    }

    @Override
    protected JComponent createControl() {

        // The control is a border-layout panel whose centre holds the ContentArea and whose bottom
        // edge holds the breadcrumb bar.
        ComponentFactory factory = ComponentFactory.getInstance();
        ActionMap actionMap = getActionMap();

        JComponent control = factory.createPanel(new BorderLayout());

        JComponent dashboardContainer = factory.createPanel(new BorderLayout());

        area = new ContentArea();
        // Both layouts are registered so the area can use the one matching the running application
        // type.
        area.setLayout(ApplicationType.DEFAULT, createDashboardLayout(ApplicationType.DEFAULT));
        area.setLayout(ApplicationType.OUTLOOK, createDashboardLayout(ApplicationType.OUTLOOK));
        area.setMinSize(100);

        JComponent repositoryNavigatorControl = repositoryNavigator.getControl();
        // Fixes the navigator's preferred width at 220 pixels and passes -1 for the height.
        repositoryNavigatorControl.setPreferredSize(new Dimension(220, -1));
        area.add(repositoryNavigatorControl, "navigator");

        JComponent repositoryExplorerControl = repositoryExplorer.getControl();
        area.add(repositoryExplorerControl, "explorer");

        // Maximizing the viewer switches to "viewerPage", passing the viewer's current REFERENCE
        // and PAGE parameters as page input.
        repositoryViewer.addListener(new ViewerListenerAdapter() {
            @Override
            public void maximize() {
                DefaultPageInputMap map = new DefaultPageInputMap(PAGE_ID);
                map.put("REFERENCE",
                        repositoryViewer.getParameter(ElementReference.class, "REFERENCE"));
                map.put("PAGE", repositoryViewer.getParameter(Integer.class, "PAGE"));
                RepositoryExplorerPage.this.getWindow().showPage("viewerPage", map);
            }
        });

        area.add(repositoryViewer.getControl(), "viewer");

        repositoryDirectory = new BreadCrumbComponent();
        // Only the "_rootSelected" property reacts, and only while online; the new value is an
        // ObjectPath resolved to a reference under a busy indicator, and a failure to show it is
        // logged at info level rather than raised.
        repositoryDirectory.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (evt != null) {
                    String property = evt.getPropertyName();
                    if ("_rootSelected".equals(property) && isOnline()) {
                        XBusyIndicator.showWhile(getRootComponent(), new Runnable() {
                            @Override
                            public void run() {
                                // always update only for online information
                                ElementReference reference = NodeUtils.getReference(remoteService, ElementReference.class,
                                        (ObjectPath) evt.getNewValue());
                                try {
                                    repositoryExplorer.show(reference, null);
                                } catch (Exception e) {
                                    logger.info("Could not show reference, caused by: {}", e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        });
        // Labels breadcrumb segments with the explorer's label provider so both show the same
        // names.
        repositoryDirectory.setFormatter(repositoryExplorer.getLabelProvider());

        JComponent repositoryDirectoryControl = repositoryDirectory.getControl();
        // Draws a border on the breadcrumb's top edge only, using the factory's border and padding
        // arguments.
        factory.setControlBorder(repositoryDirectoryControl, 1, 0, 0, 0, 2, 1, 2, 2);

        dashboardContainer.add(repositoryDirectoryControl, BorderLayout.SOUTH);

        // Toggle button for the viewer action: appended to the trailing tools when the viewer sits
        // on the right, otherwise inserted first in the leading tools with a separator at index 1.
        if (isViewerAllowed()) {
            if (ViewerLocation.RIGHT == getViewerLocation()) {
                XToolBar tools = repositoryDirectory.getTrailingTools();
                tools.add(factory.createToggleButton(actionMap.get("enableViewer")));
            } else {
                XToolBar tools = repositoryDirectory.getLeadingTools();
                tools.add(factory.createToggleButton(actionMap.get("enableViewer")), 0);
                tools.addSeparator(1);
            }

        }

        dashboardContainer.add(area.getControl(), BorderLayout.CENTER);

        control.add(dashboardContainer, BorderLayout.CENTER);

        // enable viewer
        enableViewer();

        // Focus in the explorer or navigator control switches which toolbar section is visible.
        explorerFocusTracker = new FocusTracker(repositoryExplorerControl) {
            @Override
            public void focusLost() {
                // nothing to do here
            }

            @Override
            public void focusGained() {
                RepositoryExplorerPage.this.focusGained(repositoryExplorer);
            }
        };

        navigatorFocusTracker = new FocusTracker(repositoryNavigatorControl) {
            @Override
            public void focusLost() {
                // nothing to do here
            }

            @Override
            public void focusGained() {
                RepositoryExplorerPage.this.focusGained(repositoryNavigator);
            }
        };

        // Both trackers are stopped again in doOnEvent on this window's close event.
        explorerFocusTracker.start();
        navigatorFocusTracker.start();
        return control;
    }

    /**
     * Expects doCreatePageToolBar to have created both toolbar sections; components other than the
     * explorer and navigator leave visibility unchanged.
     */
    protected void focusGained(ViewComponent viewComponent) {
        if (Objects.equals(viewComponent, repositoryExplorer)) {
            explorerToolBar.setVisible(true);
            navigatorToolBar.setVisible(false);
        } else if (Objects.equals(viewComponent, repositoryNavigator)) {
            explorerToolBar.setVisible(false);
            navigatorToolBar.setVisible(true);
        }
    }

    /**
     * First creation reloads: the navigator tree is refreshed, then the explorer with reload=true.
     */
    @Override
    protected void onControlCreated() {
        super.onControlCreated();
        // refresh tree nodes
        repositoryNavigator.refresh();
        // refresh explorer data
        refreshExplorer(true);
    }

    protected void updateRepositoryDirectory(ObjectPath path) {
        repositoryDirectory.refresh(path);
    }

    /**
     * The refresh button is always visible; the navigator and explorer sections start hidden and
     * are shown by focusGained for whichever component holds focus.
     */
    @Override
    public JToolBar doCreatePageToolBar() {

        ComponentFactory factory = ComponentFactory.getInstance();
        JToolBar toolBar = factory.createToolBar();

        ActionMap actionMap = getActionMap();
        toolBar.add(actionMap.get("refresh"));

        // add the section for navigator actions
        navigatorToolBar = factory.createToolBar();
        repositoryNavigator.addLocalTools(navigatorToolBar);
        toolBar.add(navigatorToolBar);
        navigatorToolBar.setVisible(false);

        // add the section for explorer actions
        explorerToolBar = factory.createToolBar();
        repositoryExplorer.addLocalTools(explorerToolBar);
        toolBar.add(explorerToolBar);
        explorerToolBar.setVisible(false);

        return toolBar;
    }

    protected boolean isOnline() {
        return remoteService.isOnline();
    }

    @Override
    public void doOnEvent(ApplicationEvent event) {
        super.doOnEvent(event);
        // A ConnectionEvent returns early; every other event is checked against each of the
        // following types in turn.
        if (event != null) {
            if (event instanceof ConnectionEvent) {
                // Re-evaluates action enablement, such as the online check behind refresh, and
                // enables the breadcrumb only while online.
                ActionSupport.fireActionsChanged(this);
                repositoryDirectory.setEnabled(((ConnectionEvent) event).isOnline());
                return;
            } else if (event instanceof RepositoryExplorer.RootChangedEvent) {
                // Root changes from other explorers are ignored, and so are changes carrying a
                // marker or a null context.
                if (event.getSource() == repositoryExplorer) {
                    RepositoryExplorer.RootChangedEvent rootChangedEvent = (RepositoryExplorer.RootChangedEvent) event;
                    FolderReference reference = rootChangedEvent.getContext();
                    if (reference != null && rootChangedEvent.getMarker() == null) {
                        updateRepositoryDirectory(reference.getPath());
                        publishEvent(WorkContextEvent.create(this, reference));
                    }
                }
            }
            // A path selection in this page's explorer moves the breadcrumb to that path and
            // publishes it as the work context.
            if (event instanceof PathSelectionEvent) {
                if (event.getSource() == repositoryExplorer) {
                    ObjectPath path = ((PathSelectionEvent) event).getPath();
                    updateRepositoryDirectory(path);
                    publishEvent(WorkContextEvent.create(this, path));
                }
            }
            // Selecting an element in the explorer opens it in the viewer only when the viewer is
            // effectively enabled; errors are logged and viewerReference is left unchanged.
            if (event instanceof ElementReferenceSelectionEvent) {
                if (event.getSource() == repositoryExplorer) {
                    ElementReference reference = ((ElementReferenceSelectionEvent) event).getReference();
                    if (isViewerEnabled()) {
                        try {
                            repositoryViewer.open(reference, null);
                            viewerReference = reference;
                        } catch (Exception e) {
                            logger.error("Error opening viewer for: " + reference, e);
                        }
                    }
                }
            }
            // Only CONTENT modifications are handled; the reference is fetched again through the
            // remote service and reopened only if it matches the one the viewer shows. If the
            // fetch throws, the logged reference is null.
            if (event instanceof ElementReferenceModifiedEvent) {
                ElementReferenceModifiedEvent modifiedEvent = (ElementReferenceModifiedEvent) event;
                if (modifiedEvent.getModification() == ElementReferenceModifiedEvent.Modification.CONTENT) {
                    if (isViewerEnabled()) {
                        ElementReference reference = null;
                        try {
                            reference = modifiedEvent.getReference(remoteService, true);
                            if (NodeUtils.isEqual(reference, viewerReference)) {
                                repositoryViewer.open(reference, null);
                                viewerReference = reference;
                            }
                        } catch (Exception e) {
                            logger.error("Error opening viewer for: " + reference, e);
                        }
                    }
                }
            }
            if (event instanceof WindowCloseEvent) {
                // Close events from other windows must not stop this page's trackers, and a page
                // never shown has none.
                if (getWindow() == event.getSource() && isControlCreated()) {
                    // stop trackers
                    explorerFocusTracker.stop();
                    navigatorFocusTracker.stop();
                }
            }
        }
    }

    /**
     * Every command below takes the repository id in argument 0, turns it into an Identity and
     * fetches the element through getElementById with true. The document commands do nothing for
     * non-document references and raise CommandExecutionException when the explorer returns false.
     * Inherited commands are registered last.
     */
    @Override
    protected void registerCommands(CommandRegistry commandRegistry) {

        commandRegistry.registerCommand("PREVIEW", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    // Builds the page control if needed before the explorer acts.
                    RepositoryExplorerPage.this.getControl();
                    if (!repositoryExplorer.executePreview((DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        // Argument 1 optionally names a parent folder; blank gives a null parent. The parent
        // element is cast to FolderReference, and the page is shown after the explorer has moved
        // to the element.
        commandRegistry.registerCommand("SHOW", new AbstractCommand(1, 2) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference != null) {
                    FolderReference parentReference = null;
                    // parent set?
                    String parentId = descriptor.getArgument(1);
                    if (StringUtils.isNotBlank(parentId)) {
                        Identity parentIdentity = remoteService.getRepository().toIdentity(parentId);
                        parentReference = (FolderReference) remoteService.getElementById(parentIdentity, true);
                    }
                    // The explorer ignores a new root until the page's control is built.
                    RepositoryExplorerPage.this.getControl();
                    repositoryExplorer.show(reference, parentReference);
                    RepositoryExplorerPage.this.show();
                }
            }
        });
        commandRegistry.registerCommand("QUICKEDIT", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    RepositoryExplorerPage.this.getControl();
                    if (!repositoryExplorer.executeQuickEdit((DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        commandRegistry.registerCommand("QUICKCHECKOUT", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    RepositoryExplorerPage.this.getControl();
                    if (!repositoryExplorer.executeQuickCheckOut((DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        commandRegistry.registerCommand("QUICKCHECKIN", new AbstractCommand(1, 3) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    RepositoryExplorerPage.this.getControl();
                    // get major flag
                    boolean major = StringUtils.endsWithIgnoreCase(descriptor.getArgument(1), "MAJOR");
                    // get comment
                    String comment = descriptor.getArgument(2);
                    if (!repositoryExplorer.executeQuickCheckIn(new RepositoryService.CheckInInfo(major, false, comment),
                            (DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        commandRegistry.registerCommand("CANCEL_CHECKOUT", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    RepositoryExplorerPage.this.getControl();
                    if (!repositoryExplorer.executeCancelCheckOut((DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        // Unlike the document commands, this passes any fetched reference straight on, without a
        // type check or control creation.
        commandRegistry.registerCommand("OPEN_REMOTE", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                repositoryExplorer.openRemote(reference);
            }
        });
        commandRegistry.registerCommand("EDIT", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                if (reference instanceof DocumentReference) {
                    RepositoryExplorerPage.this.getControl();
                    if (!repositoryExplorer.executeEdit((DocumentReference) reference)) {
                        throw new CommandExecutionException();
                    }
                }
            }
        });
        // Same shape as OPEN_REMOTE, calling editRemote on the fetched reference.
        commandRegistry.registerCommand("OPEN_METADATA_REMOTE", new AbstractCommand(1, 1) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {
                Identity identity = remoteService.getRepository().toIdentity(descriptor.getArgument(0));
                ElementReference reference = remoteService.getElementById(identity, true);
                repositoryExplorer.editRemote(reference);
            }
        });
        commandRegistry.registerCommand("SEARCH", new AbstractCommand(1, 3) {
            @Override
            protected void onExecute(CommandDescriptor descriptor) {

                Window window = RepositoryExplorerPage.this.getWindow();
                // Runs only when this page's window is active; otherwise the command does nothing.
                if (WindowUtils.isActiveWindow(window)) {
                    SearchContext context = new SearchContext(DefaultSearchOption.ALL, "", null, false);
                    // option
                    String option = descriptor.getArgument(0);
                    // Argument 0 must be an exact DefaultSearchOption constant name, since
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    context.setOption(DefaultSearchOption.valueOf(option));
                    // text
                    String searchText = descriptor.getArgument(1);
                    context.setSearchText(searchText);
                    // root
                    String searchRoot = StringUtils.trimToNull(descriptor.getArgument(2));
                    // A blank or missing argument 2 becomes a null root; otherwise it is resolved
                    // to an Identity like the other ids.
                    Identity root = searchRoot == null ? null : remoteService.getRepository().toIdentity(searchRoot);
                    context.setRoot(root);
                    // search
                    context.setExecuteSearch(true);
                    // show search
                    RepositoryExplorerPage.this.getControl();
                    repositoryExplorer.search(context);
                    // The search runs in the explorer before this page is shown by its PAGE_ID.
                    window.showPage(PAGE_ID);
                }
            }
        });
        super.registerCommands(commandRegistry);
    }

    /**
     * Registers the explorer, navigator and viewer with the page after the base class's own
     * creation steps.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        register(repositoryExplorer);
        register(repositoryNavigator);
        register(repositoryViewer);
    }

    /**
     * Takes the explorer's search root context and stamps it with this page's id before returning
     * it.
     */
    @Override
    public SearchRootContext getSearchRootContent() {
        SearchRootContext context = repositoryExplorer.getSearchRootContext();
        context.setPageId(PAGE_ID);
        return context;
    }

}
