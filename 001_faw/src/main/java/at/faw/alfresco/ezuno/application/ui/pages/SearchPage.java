/*
 * Builds a search page that lays out a search navigator, a repository explorer and an optional
 * viewer in a ContentArea, with a breadcrumb bar underneath. Explorer selection and root changes
 * arrive as application events in doOnEvent, which refreshes the breadcrumb, publishes
 * work-context events and reopens the viewer on the selected or content-modified element. Queries
 * from the navigator are forwarded to the explorer. Picking a breadcrumb root either publishes a
 * search-root event or moves the explorer to that path, depending on searchOnPathChange.
 * createControl must run before enableViewer or enableNavigator, because both use the area it
 * assigns.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceSelectionEvent;
import at.faw.alfresco.ezuno.application.events.PathSelectionEvent;
import at.faw.alfresco.ezuno.application.events.PropertyQueryEvent;
import at.faw.alfresco.ezuno.application.events.SearchRootContextEvent;
import at.faw.alfresco.ezuno.application.events.WorkContextEvent;
import at.faw.alfresco.ezuno.application.ui.components.BreadCrumbComponent;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.RepositoryExplorer;
import at.faw.alfresco.ezuno.application.ui.components.SearchNavigator;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerListenerAdapter;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerLocation;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.RepositoryViewer;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.support.ApplicationType;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class SearchPage extends AbstractPage {

    private static final Logger logger = LoggerFactory.getLogger(SearchPage.class);

    public static final String PAGE_ID = "searchPage";
    private RemoteService remoteService;
    private RepositoryExplorer repositoryExplorer;
    private BreadCrumbComponent repositoryDirectory;
    private RepositoryViewer repositoryViewer;
    private SearchNavigator searchNavigator;
    private ContentArea area;
    /**
     * Gates the viewer toggle button and isViewerEnabled, so viewerEnabled has no effect while
     * this is false.
     */
    private boolean viewerAllowed;
    private boolean viewerEnabled;
    /**
     * Defaults to RIGHT. It chooses both the pane order in createDashboardLayout and which
     * breadcrumb toolbar receives the viewer toggle.
     */
    private ViewerLocation viewerLocation = ViewerLocation.RIGHT;
    private boolean navigatorEnabled;
    private Settings settings;
    /**
     * The element last opened successfully in the viewer. A content change reloads the viewer only
     * when the modified element equals this one.
     */
    private ElementReference viewerReference;
    /**
     * When true, picking a breadcrumb root publishes a search-root event that runs a search. When
     * false it only shows that path in the explorer.
     */
    private boolean searchOnPathChange;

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

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    @Required
    public void setRepositoryViewer(RepositoryViewer repositoryViewer) {
        this.repositoryViewer = repositoryViewer;
    }

    @Required
    public void setSearchNavigator(SearchNavigator searchNavigator) {
        this.searchNavigator = searchNavigator;
    }

    public boolean isNavigatorEnabled() {
        return navigatorEnabled;
    }

    public void setNavigatorEnabled(boolean navigatorEnabled) {
        this.navigatorEnabled = navigatorEnabled;
    }

    public void setViewerEnabled(boolean viewerEnabled) {
        this.viewerEnabled = viewerEnabled;
    }

    /**
     * True only when both flags are set, so a disallowed viewer stays hidden even if viewerEnabled
     * is stored as true.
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

    public ViewerLocation getViewerLocation() {
        return viewerLocation;
    }

    public void setSearchOnPathChange(boolean searchOnPathChange) {
        this.searchOnPathChange = searchOnPathChange;
    }

    public boolean isSearchOnPathChange() {
        return searchOnPathChange;
    }

    /**
     * Reads the toggled state through isViewerEnabled. When it is on, the method shows the viewer
     * pane and opens the explorer's primary selection. When it is off, it hides the pane and
     * closes all viewer documents. The effective state is then written to the persisted setting,
     * so a disallowed viewer is saved as disabled.
     */
    @Action(selectedProperty = "viewerEnabled")
    public void enableViewer() {
        boolean enabled = isViewerEnabled();
        if (enabled) {
            area.show("viewer");
            ElementReference reference = repositoryExplorer.getPrimarySelection();
            try {
                // If open throws, the failure is logged and viewerReference keeps the previously
                // shown element.
                repositoryViewer.open(reference, null);
                viewerReference = reference;
            } catch (Exception e) {
                logger.error("Error opening viewer for: " + reference, e);
            }
        } else {
            area.hide("viewer");
            repositoryViewer.closeAll();
        }
        getSettings()
                .getSetting("setting.application.page.search.viewer.enabled")
                .setValue(enabled);
    }

    /**
     * Shows or hides the navigator pane by name. Unlike the viewer, this state is not written to
     * the settings.
     */
    @Action(selectedProperty = "navigatorEnabled")
    public void enableNavigator() {
        boolean enabled = isNavigatorEnabled();
        if (enabled) {
            area.show("navigator");
        } else {
            area.hide("navigator");
        }
    }

    /**
     * Consumes the page input once and clears it, so showing the page again does not repeat the
     * search. A SearchContext input starts a search and collapses the navigator. Action states are
     * refreshed on every show.
     */
    @Override
    public void onAboutToShow() {
        Object input = getPageInput();
        setPageInput(null);
        if (input instanceof SearchContext) {
            search((SearchContext) input);
            setNavigatorEnabled(false);
            enableNavigator();
        }
        ActionSupport.fireActionsChanged(this);

    }

    @Override
    public void onAboutToHide() {
    }

    public void search(SearchContext context) {
        repositoryExplorer.search(context);
    }


    public void search(PropertyQuery query) {
        repositoryExplorer.search(query);
    }

    /**
     * Returns the layout description ContentArea uses: COLUMN for OUTLOOK and ROW for any other
     * type. The weights 0.2, 0.6 and 0.2 sum to 1.0 and give the explorer the most space. With
     * viewer location RIGHT the order is navigator, explorer, viewer; any other location puts the
     * viewer first.
     */
    protected String createDashboardLayout(ApplicationType type) {
        if (ApplicationType.OUTLOOK == type) {
            if (ViewerLocation.RIGHT == getViewerLocation()) {
                return "(COLUMN"
                        + "(LEAF name=navigator weight=0.2)"
                        + "(LEAF name=explorer weight=0.6)"
                        + "(LEAF name=viewer weight=0.2)"
                        + ")";

            } else {
                return "(COLUMN"
                        + "(LEAF name=viewer weight=0.2)"
                        + "(LEAF name=navigator weight=0.2)"
                        + "(LEAF name=explorer weight=0.6)"
                        + ")";
            }
        }
        if (ViewerLocation.RIGHT == getViewerLocation()) {
            return "(ROW"
                    + "(LEAF name=navigator weight=0.2)"
                    + "(LEAF name=explorer weight=0.6)"
                    + "(LEAF name=viewer weight=0.2)"
                    + ")";

        } else {
            return "(ROW"
                    + "(LEAF name=viewer weight=0.2)"
                    + "(LEAF name=navigator weight=0.2)"
                    + "(LEAF name=explorer weight=0.6)"
                    + ")";
        }

    }

    /**
     * Builds the area with a layout for each application type and adds the three panes under the
     * names used as LEAF names in createDashboardLayout, so the names must stay in step. It then
     * wires the viewer and breadcrumb listeners and places the breadcrumb below the area.
     */
    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        ActionMap actionMap = getActionMap();
        JComponent control = factory.createPanel(new BorderLayout());
        JComponent dashboardContainer = factory.createPanel(new BorderLayout());
        area = new ContentArea();
        area.setLayout(ApplicationType.DEFAULT,
                createDashboardLayout(ApplicationType.DEFAULT));
        area.setLayout(ApplicationType.OUTLOOK,
                createDashboardLayout(ApplicationType.OUTLOOK));
        area.setMinSize(100);

        JComponent searchNavigatorControl = searchNavigator.getControl();
        // Requests a 220-pixel width for the navigator pane.
        searchNavigatorControl.setPreferredSize(new Dimension(220, -1));
        area.add(searchNavigatorControl, "navigator");

        JComponent repositoryExplorerControl = repositoryExplorer.getControl();
        area.add(repositoryExplorerControl, "explorer");

        // On maximize, hands the viewer's current REFERENCE and PAGE parameters to ViewerPage in
        // an input map tagged with this page's id. ViewerPage reads that id as its source page.
        repositoryViewer.addListener(new ViewerListenerAdapter() {
            @Override
            public void maximize() {
                DefaultPageInputMap map = new DefaultPageInputMap(PAGE_ID);
                map.put("REFERENCE", repositoryViewer.getParameter(ElementReference.class, "REFERENCE"));
                map.put("PAGE", repositoryViewer.getParameter(Integer.class, "PAGE"));
                getWindow().showPage(ViewerPage.PAGE_ID, map);
            }
        });
        area.add(repositoryViewer.getControl(), "viewer");
        repositoryDirectory = new BreadCrumbComponent();
        // Reacts only to the "_rootSelected" property, whose new value is the chosen ObjectPath.
        // The resolving work runs while a busy indicator covers the page's root component.
        repositoryDirectory.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt != null) {
                    String property = evt.getPropertyName();
                    if ("_rootSelected".equals(property)) {
                        XBusyIndicator.showWhile(getRootComponent(), () -> {
                                    ObjectPath path = (ObjectPath) evt.getNewValue();
                                    if (isSearchOnPathChange()) {
                                        // If the path does not resolve to a folder, the reference
                                        // is null and no event is published.
                                        FolderReference reference = NodeUtils.getReference(remoteService, FolderReference.class, path);
                                        if (reference != null) {
                                            SearchRootContext context = repositoryExplorer.getSearchRootContext(reference);
                                            // Marks the context for execution, so the receivers of
                                            // the event run the search instead of only setting the
                                            // root.
                                            context.setExecuteSearch(true);
                                            publishEvent(new SearchRootContextEvent(SearchPage.this, context));
                                        }
                                    } else {
                                        // A failure resolving or showing the path is logged at
                                        // info level only, with just the exception message.
                                        try {
                                            ElementReference reference = NodeUtils.getReference(remoteService, ElementReference.class, path);
                                            repositoryExplorer.show(reference, null);
                                        } catch (Exception e) {
                                            logger.info("Could not show reference, caused by: {}", e.getMessage());
                                        }
                                    }
                                }
                        );
                    }
                }
            }
        });
        repositoryDirectory.setFormatter(repositoryExplorer.getLabelProvider());
        JComponent repositoryDirectoryControl = repositoryDirectory.getControl();
        factory.setControlBorder(repositoryDirectoryControl, 1, 0, 0, 0, 2, 1, 2, 2);
        dashboardContainer.add(repositoryDirectoryControl, "South");
        // With the viewer on the right, its toggle is appended to the trailing tools. Otherwise it
        // is inserted at index 0 of the leading tools, followed by a separator.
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
        // The navigator toggle is inserted at index 0 after the viewer toggle. Starting from empty
        // leading tools, a left viewer therefore gives navigator, separator, viewer, separator.
        XToolBar tools = repositoryDirectory.getLeadingTools();
        tools.add(factory.createToggleButton(actionMap.get("enableNavigator")), 0);
        tools.addSeparator(1);

        dashboardContainer.add(area.getControl(), "Center");
        control.add(dashboardContainer, "Center");
        // Applies the initial toggle states now that area exists. enableViewer also opens the
        // explorer's current primary selection and writes the setting.
        enableViewer();
        enableNavigator();
        return control;
    }

    protected void updateRepositoryDirectory(ObjectPath path) {
        repositoryDirectory.refresh(path);
    }

    /**
     * The page toolbar wraps a nested toolbar that the explorer fills with its own tools.
     */
    @Override
    public JToolBar doCreatePageToolBar() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JToolBar toolBar = factory.createToolBar();
        JToolBar explorerToolBar = factory.createToolBar();
        repositoryExplorer.addLocalTools(explorerToolBar);
        toolBar.add(explorerToolBar);
        return toolBar;
    }

    protected boolean isOnline() {
        return remoteService.isOnline();
    }

    /**
     * A connection event only refreshes action states and returns. The remaining checks are
     * independent. Most of them accept an event only when its source is the explorer or the
     * navigator, so the same event types from other components are ignored. Content modifications
     * are handled whatever their source.
     */
    @Override
    public void doOnEvent(ApplicationEvent event) {
        super.doOnEvent(event);
        if (event != null) {
            if (event instanceof ConnectionEvent) {
                ActionSupport.fireActionsChanged(this);
                return;
            }
            if (event instanceof RepositoryExplorer.RootChangedEvent && event.getSource() == repositoryExplorer) {
                RepositoryExplorer.RootChangedEvent rootChangedEvent = (RepositoryExplorer.RootChangedEvent) event;
                FolderReference reference = rootChangedEvent.getContext();
                // A root change carrying a non-null marker is skipped here: there is no breadcrumb
                // update and no work-context event.
                if (reference != null && rootChangedEvent.getMarker() == null) {
                    updateRepositoryDirectory(reference.getPath());
                    publishEvent(WorkContextEvent.create(this, reference));
                }
            }
            if (event instanceof PathSelectionEvent && event.getSource() == repositoryExplorer) {
                ObjectPath path = ((PathSelectionEvent) event).getPath();
                updateRepositoryDirectory(path);
                publishEvent(WorkContextEvent.create(this, path));
            }
            if (event instanceof ElementReferenceSelectionEvent && event.getSource() == repositoryExplorer) {
                ElementReference reference = ((ElementReferenceSelectionEvent) event).getReference();
                // The selection is opened only while the viewer is enabled. A selection made while
                // the viewer is hidden is picked up by enableViewer when the viewer is switched
                // on.
                if (isViewerEnabled()) {
                    try {
                        repositoryViewer.open(reference, null);
                        viewerReference = reference;
                    } catch (Exception e) {
                        logger.error("Error opening viewer for: " + reference, e);
                    }

                }
            }
            if (event instanceof ElementReferenceModifiedEvent) {
                ElementReferenceModifiedEvent modifiedEvent = (ElementReferenceModifiedEvent) event;
                // Only CONTENT modifications matter. The current reference is fetched from the
                // remote service, and the viewer is reloaded only if it equals viewerReference, so
                // edits to other elements leave the viewer alone.
                if (modifiedEvent.getModification() == ElementReferenceModifiedEvent.Modification.CONTENT
                        && isViewerEnabled()) {
                    ElementReference reference = null;
                    try {
                        reference = modifiedEvent.getReference(remoteService, true);
                        if (NodeUtils.isEqual(reference, viewerReference)) {
                            repositoryViewer.open(reference, null);
                            viewerReference = reference;
                        }
                    } catch (Exception e) {
                        // If fetching the reference failed, the log message shows null as the
                        // reference.
                        logger.error("Error opening viewer for: " + reference, e);
                    }
                }
            }
            if (event instanceof PropertyQueryEvent && event.getSource() == searchNavigator) {
                PropertyQuery query = ((PropertyQueryEvent) event).getQuery();
                search(query);
            }
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        register(repositoryExplorer);
        register(repositoryViewer);
    }


    /**
     * Returns the explorer's current search root context, tagged with this page's id.
     */
    @Override
    public SearchRootContext getSearchRootContent() {
        SearchRootContext context = repositoryExplorer.getSearchRootContext();
        context.setPageId(PAGE_ID);
        return context;
    }
}
