/*
 * Builds a search bar: a search field with instant search, and a selector button that opens a
 * popup menu of search options, a location search entry, remote and send-to-person actions, and
 * recent searches. State lives in a lazily created SearchContext, the current page id and the
 * locationSearch flag. Input from the field, the menu actions and application events all ends in
 * updateSearchContext, which refreshes the prompt and text and may call search. search shows
 * either the current page with the context or, in location mode, the map page with a resolved
 * GeoLocation. The control must exist before updateSearchContext runs, because that method writes
 * to searchField; doOnEvent guards this with isControlCreated.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.PageChangedEvent;
import at.faw.alfresco.ezuno.application.events.SearchContextEvent;
import at.faw.alfresco.ezuno.application.events.SearchRootContextEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.PersonSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.DefaultPageInputMap;
import at.faw.alfresco.ezuno.application.ui.pages.Page;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.alfresco.ezuno.model.remote.GeoLocation;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.service.GeoLocationService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XPopupMenu;
import at.faw.swing.XSearchField;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.plaf.UIManagerExt;
import org.jdesktop.swingx.search.NativeSearchFieldSupport;
import org.jdesktop.swingx.search.RecentSearches;
import org.springframework.context.ApplicationEvent;

public class ApplicationSearchComponent extends BaseViewComponent {

    /**
     * Resource keys for the field prompt. The root key is used when the context has no display
     * name. The path key formats a name when a root is set, the site option is chosen or location
     * search is on.
     */
    private static final String KEY_PROMPT_ROOT = "context.prompt.root.text";
    private static final String KEY_PROMPT_PATH = "context.prompt.path.text";

    /**
     * Shared search context. getContext creates it on first use, and
     * updateSearchContext(SearchContext) replaces it with whatever context it is given.
     */
    private SearchContext context;
    private XSearchField searchField;
    private RemoteService remoteService;
    /**
     * Defaults to true; it is one of the conditions in isSearchForSomebodyEnabled.
     */
    private boolean sendCommandEnabled = true;
    private boolean showMapEnabled = true;
    /**
     * Stays null until getCurrentPageId or setCurrentPageId runs. After that it holds either an
     * enabled configured page id or the default page id.
     */
    private String currentPageId;
    /**
     * Must be set before any page id lookup, because getDefaultPageId and isPageIdEnabled iterate
     * the list directly.
     */
    private List<SearchPageConfig> searchPageConfigs;
    /**
     * When true, search resolves the text to a GeoLocation and shows the map page. It also
     * disables the remote, send and map actions.
     */
    private boolean locationSearch;
    private GeoLocationService geoLocationService;

    /**
     * Used only by search, to turn the search text into a GeoLocation while location search is on.
     */
    @Required
    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    protected GeoLocationService getGeoLocationService() {
        return geoLocationService;
    }

    /**
     * Supplies the online state, the person dialog data, command sending and the remote search.
     */
    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    protected RemoteService getRemoteService() {
        return remoteService;
    }

    /**
     * Flag to define if this component should send commands
     * 
     * @param commandEnabled
     */
    public void setSendCommandEnabled(boolean commandEnabled) {
        this.sendCommandEnabled = commandEnabled;
    }

    protected boolean isSendCommandEnabled() {
        return sendCommandEnabled;
    }

    /**
     * Flag to configure if the map search should be enabled or not.
     * 
     * @param showMapEnabled
     *            <code>true</code> show the search in map button; otherwise <code>false</code>
     */
    public void setShowMapEnabled(boolean showMapEnabled) {
        this.showMapEnabled = showMapEnabled;
    }

    public boolean isShowMapEnabled() {
        return showMapEnabled;
    }

    /**
     * Drives the offline checks in every enabled-property method below.
     */
    protected boolean isOnline() {
        return remoteService.isOnline();
    }

    protected boolean isOffline() {
        return !isOnline();
    }

    public boolean isLocationSearch() {
        return locationSearch;
    }

    public void setLocationSearch(boolean locationSearch) {
        this.locationSearch = locationSearch;
    }

    @Override
    protected JComponent createControl() {
        // Creates searchField, so getContext-based updates that touch the field can only run after
        // this method.
        final ComponentFactory factory = ComponentFactory.getInstance();
        JComponent searchComponent = factory.createPanel(new GridBagLayout());
        searchField = factory.createSearchField(null, JXSearchField.SearchMode.REGULAR, getClass().getSimpleName());
        // With instant search on, the field fires its action listener 600 ms after typing pauses.
        // stopInstantSearchTimer is called elsewhere to cancel a pending fire after programmatic
        // changes.
        searchField.setInstantSearchEnabled(true);
        searchField.setInstantSearchDelay(600);
        searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
        searchField.setColumns(40);
        // Copies the typed text into the shared context and marks it for execution. For an
        // XSearchField.TriggerEvent, trigger is true, so search shows no page and the event only
        // stores the text.
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String searchText = e.getActionCommand();
                SearchContext context = getContext();
                context.setSearchText(searchText);
                context.setExecuteSearch(true);
                boolean trigger = e instanceof XSearchField.TriggerEvent;
                search(context, getCurrentPageId(), trigger);
            }
        });
        // Clears the text and turns execution off. updateSearchContext then refreshes the prompt
        // and the empty text without running a search.
        searchField.setCancelAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchContext context = getContext();
                context.setSearchText("");
                context.setExecuteSearch(false);
                updateSearchContext(context);
            }
        });
        searchComponent.add(searchField);

        // Clears the field's find popup menu; the options menu is opened from the selector button
        // instead.
        NativeSearchFieldSupport.setFindPopupMenu(searchField, null);

        // Borderless, transparent button that shows the icon of the selected option and opens
        // searchMenu when clicked.
        final JButton selector = factory.createButton("", null);
        selector.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        selector.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));
        selector.setOpaque(false);
        selector.setBorderPainted(false);
        selector.setContentAreaFilled(false);
        // When a radio item becomes selected, the selector takes its icon and uses its text as the
        // tooltip. Deselection events are ignored because isSelected is then false.
        final ChangeListener searchOptionListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                AbstractButton button = (AbstractButton) e.getSource();
                if (button != null && button.isSelected()) {
                    selector.setText(null);
                    selector.setIcon(button.getIcon());
                    selector.setToolTipText(button.getText());
                }
            }
        };

        final XPopupMenu searchMenu = new XPopupMenu();
        ActionMap actionMap = getActionMap();
        // Groups the option items and the location item, so selecting one deselects the others.
        ButtonGroup group = new ButtonGroup();

        // An item starts selected only if its option is the context's option (compared by
        // identity) and location search is off. The change listener is added before setSelected so
        // that this initial selection already updates the selector.
        for (SearchOption searchOption : getSearchOptions()) {
            JRadioButtonMenuItem optionMenu = new JRadioButtonMenuItem(new SearchOptionAction(searchOption));
            optionMenu.addChangeListener(searchOptionListener);
            optionMenu.setSelected(getContext().getOption() == searchOption && !isLocationSearch());
            group.add(optionMenu);
            searchMenu.add(optionMenu);
        }
        // Evaluated once, when the control is created: the location item is added only if the app
        // is online, the map is enabled and location search is off at that moment.
        if (isSearchInMapEnabled()) {
            JRadioButtonMenuItem optionMenu = new JRadioButtonMenuItem(new SearchLocationsAction());
            optionMenu.addChangeListener(searchOptionListener);
            optionMenu.setSelected(isLocationSearch());
            group.add(optionMenu);
            searchMenu.add(optionMenu);
        }
        searchMenu.addSeparator();

        // Looked up by the names matching the @Action methods below. Each entry is added only if
        // it is enabled when the menu is built.
        Action action = actionMap.get("searchRemote");
        if (action.isEnabled()) {
            searchMenu.add(action);
        }
        action = actionMap.get("searchForSomebody");
        if (action.isEnabled()) {
            searchMenu.add(action);
        }
        searchMenu.addSeparator();

        // Lists the field's recent searches and opens 5 px below the selector when the menu entry
        // is clicked.
        final RecentSearches.RecentSearchesPopup recentSearchesPopup = new RecentSearches.RecentSearchesPopup(
                searchField.getRecentSearches(), searchField);
        JMenuItem recentSearchesMenu = new JMenuItem(UIManagerExt.getString("SearchField.recentsMenuTitle"));
        recentSearchesMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                recentSearchesPopup.show(selector, 0, selector.getHeight() + 5);
            }
        });
        searchMenu.add(recentSearchesMenu);

        // Opens the options menu 5 px below whichever component fired the event, here the
        // selector.
        final ActionListener selectorListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component source = ((Component) e.getSource());
                searchMenu.show(source, 0, source.getHeight() + 5);
            }
        };

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.NONE;
        // Index 0 puts the selector before the field, and fill NONE keeps the button at its
        // natural size.
        searchComponent.add(selector, constraints, 0);

        selector.addActionListener(selectorListener);
        return searchComponent;
    }

    /**
     * An implementation class for the various search options.
     * Clicking the menu item will set the search option for subsequent searches.
     *
     */
    protected class SearchOptionAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        /**
         * The option this menu item applies. Its label and icon come from resource keys derived
         * from the option by MessageSupport.toKey.
         */
        private SearchOption option;

        public SearchOptionAction(SearchOption option) {
            this.option = option;
            putValue(Action.NAME, getResourceMap().getString(MessageSupport.toKey(option, MessageSupport.Type.TEXT)));
            putValue(Action.SMALL_ICON, getResourceMap().getIcon(MessageSupport.toKey(option, MessageSupport.Type.ICON)));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SearchContext context = getContext();
            // Sets the new option and leaves location mode without running a search.
            // updateSearchContext then refreshes the prompt for the new option. Stopping the timer
            // keeps a pending instant search from firing with the new option.
            context.setOption(option);
            context.setExecuteSearch(false);
            setLocationSearch(false);
            updateSearchContext(context);
            searchField.stopInstantSearchTimer();
        }
    }

    /**
     * An implementation class for the search locations action.
     * Clicking the 'Locations' menu item switches the component to the location search, which shows the found location on the map
     * page.
     * 
     */
    protected class SearchLocationsAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Label and icon come from fixed resource keys, unlike SearchOptionAction, which derives
         * its keys from the option.
         */
        public SearchLocationsAction() {
            ResourceMap resourceMap = getResourceMap();
            putValue(Action.NAME, resourceMap.getString("searchOption.LOCATIONS.text"));
            putValue(Action.SMALL_ICON, resourceMap.getIcon("searchOption.LOCATIONS.icon"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SearchContext context = getContext();
            context.setSearchText(null);
            context.setExecuteSearch(false);
            // The flag must be set before updateSearchContext, because getDisplayName reads it to
            // choose the location prompt.
            setLocationSearch(true);
            updateSearchContext(context);
        }
    }

    /**
     * Used for a freshly created context and whenever a context arrives without an option.
     */
    protected SearchOption getDefaultSearchOption() {
        return DefaultSearchOption.ALL;
    }

    /**
     * Returns a new list on each call; its order is the order of the menu items.
     */
    protected List<SearchOption> getSearchOptions() {
        List<SearchOption> options = new ArrayList<SearchOption>();
        options.add(DefaultSearchOption.ALL);
        options.add(DefaultSearchOption.FILE);
        options.add(DefaultSearchOption.FOLDER);
        options.add(DefaultSearchOption.SITE);
        return options;
    }

    public XSearchField getSearchField() {
        return searchField;
    }

    /**
     * getControl calls this right after createControl, so searchField exists when the initial
     * context is pushed into it.
     */
    @Override
    protected void onControlCreated() {
        super.onControlCreated();
        // force initialization!
        updateSearchContext(getContext());
    }

    /**
     * On first access it is created with the default option and empty search text.
     */
    public SearchContext getContext() {
        if (context == null) {
            context = new SearchContext(getDefaultSearchOption(), "", null, true);
        }
        return context;
    }

    /**
     * Accepts the root context's page id only if a config enables it. Otherwise it uses the
     * default. For example, a null context or an unconfigured id falls back to the primary page or
     * "repositoryExplorerPage".
     */
    protected void setCurrentPageId(SearchRootContext context) {
        String pageId = context == null ? null : context.getPageId();
        // check if page id is enabled
        if (isPageIdEnabled(pageId)) {
            currentPageId = pageId;
        } else {
            currentPageId = getDefaultPageId();
        }
    }

    protected String getCurrentPageId() {
        if (currentPageId == null) {
            currentPageId = getDefaultPageId();
        }
        return currentPageId;
    }

    /**
     * Returns the first config marked primary, whether or not it is enabled. Without one it
     * returns "repositoryExplorerPage".
     */
    protected String getDefaultPageId() {
        for (SearchPageConfig config : getSearchPageConfigs()) {
            if (config.isPrimary()) {
                return config.getPageId();
            }
        }
        return "repositoryExplorerPage";
    }

    /**
     * The first config with an equal id decides, and later duplicates are ignored. A null id or an
     * unknown id gives false.
     */
    protected boolean isPageIdEnabled(String pageId) {
        if (pageId != null) {
            for (SearchPageConfig config : getSearchPageConfigs()) {
                if (Objects.equals(pageId, config.getPageId())) {
                    return config.isEnabled();
                }
            }
        }
        return false;
    }

    public void setSearchPageConfigs(List<SearchPageConfig> searchPageConfigs) {
        this.searchPageConfigs = searchPageConfigs;
    }

    public List<SearchPageConfig> getSearchPageConfigs() {
        return searchPageConfigs;
    }

    /**
     * Does nothing for trigger events. In location mode the pageId argument is ignored: the
     * GeoLocation is stored under "DATA" in an input map keyed by the current page id, and
     * "mapPage" is shown.
     */
    protected void search(SearchContext context, String pageId, boolean trigger) {
        if (!trigger) {
            if (isLocationSearch()) {
                GeoLocation geoLocation = geoLocationService.getGeoLocation(context.getSearchText());
                DefaultPageInputMap map = new DefaultPageInputMap(getCurrentPageId());
                map.put("DATA", geoLocation);
                getWindow().showPage("mapPage", map);
            } else {
                getWindow().showPage(pageId, context);
            }
        }
    }

    /**
     * The page id must be set first, because the overload called below may run search with
     * getCurrentPageId().
     */
    protected void updateSearchContext(SearchRootContext rootContext) {
        // IMPORTANT CALL ORDER: FIRST PAGE ID, SECOND CONTEXT
        setCurrentPageId(rootContext);
        SearchContext context = getContext();
        context.update(rootContext);
        // Runs a search only if the root context exists and asks for it; a null root never
        // searches.
        context.setExecuteSearch(rootContext != null && rootContext.isExecuteSearch());
        updateSearchContext(context);
        // Stops any instant-search timer started by the text change made above, so the field's
        // listener does not later run a second search.
        searchField.stopInstantSearchTimer();
    }

    protected void updateSearchContext(SearchContext context) {
        // A null context means a reset: the current context is kept, but its text and root are
        // cleared and no search runs.
        if (context == null) {
            context = getContext();
            context.setSearchText("");
            context.resetRoot();
            context.setExecuteSearch(false);
        }
        // If the incoming context has no option, the stored context's option is used. When that is
        // also null, updateSearchOption falls back to the default, ALL.
        if (context.getOption() == null) {
            // restore option
            updateSearchOption(context, getContext().getOption());
        }
        this.context = context;

        searchField.setPrompt(getDisplayName(context));
        String searchText = context.getSearchText();
        // A null text becomes "", and other text is trimmed. The value read back from the field is
        // the one stored before searching; for example, " foo " is searched as "foo".
        searchField.setText(StringUtils.trimToEmpty(searchText));
        searchText = searchField.getText();
        if (context.isExecuteSearch()) {
            context.setSearchText(searchText);
            search(context, getCurrentPageId(), false);
        }
        if (context.isFocusSearch()) {
            searchField.requestFocus();
        }
        // Re-evaluates the actions' enabled properties, which depend on location mode and
        // connection state.
        ActionSupport.fireActionsChanged(this);
    }

    /**
     * Applies the option to the stored context.
     */
    protected void updateSearchOption(SearchOption option) {
        updateSearchOption(getContext(), option);
    }

    /**
     * Updates the search option of the given context, falling back to the default search option if {@code option} is
     * {@code null}.
     * 
     * @param option
     */
    protected void updateSearchOption(SearchContext context, SearchOption option) {
        if (option == null) {
            option = getDefaultSearchOption();
        }
        context.setOption(option);
    }

    /*
     * Builds the prompt of the search field from the location search, the site option, the context's display name and
     * root.
     */
    protected String getDisplayName(SearchContext context) {
        // Checked in priority order: location mode, site option, non-empty display name, and
        // finally the root prompt. For example, display name "Projects" with a root gives the path
        // prompt formatted with "Projects"; without a root, "Projects" is shown as is.
        String displayName = context.getDisplayName();
        ResourceMap map = getResourceMap();
        if (isLocationSearch()) {
            displayName = StringUtil.htmlToText(map.getString("searchOption.LOCATIONS.text"), ", ", 1);
            return map.getString(KEY_PROMPT_PATH, displayName);
        } else if (context.getOption() == DefaultSearchOption.SITE) {
            return map.getString(KEY_PROMPT_PATH, "Sites");
        } else if (StringUtils.isNotEmpty(displayName)) {
            if (context.getRoot() != null) {
                return map.getString(KEY_PROMPT_PATH, displayName);
            }
            return displayName;
        } else {
            return map.getString(KEY_PROMPT_ROOT);
        }
    }

    /**
     * Reacts to the following events:
     * <ul>
     * <li>{@link SearchContextEvent} and {@link SearchRootContextEvent}: changes the UI to reflect the current search context.</li>
     * <li>{@link ConnectionEvent}: switches the controls in the UI between enabled and disabled according to the connection state.</li>
     * <li>{@link PageChangedEvent}: adopts the search context of the new page.</li>
     * </ul>
     * 
     * @param event
     */
    @Override
    protected void doOnEvent(ApplicationEvent event) {
        // Events are ignored before the control exists, because every branch below writes to
        // searchField. AbstractViewComponent.onEvent runs this method on the event dispatch
        // thread.
        if (!isControlCreated()) {
            return;
        }
        if (event instanceof SearchContextEvent) {
            SearchContextEvent contextEvent = (SearchContextEvent) event;
            // Only events for this component's window change its context.
            if (contextEvent.isEqualWindow(this)) {
                updateSearchContext(contextEvent.getContext());
            }
        } else if (event instanceof SearchRootContextEvent) {
            SearchRootContextEvent contextEvent = (SearchRootContextEvent) event;
            if (contextEvent.isEqualWindow(this)) {
                updateSearchContext(contextEvent.getContext());
            }
        } else if (event instanceof ConnectionEvent) {
            onConnectionEvent((ConnectionEvent) event);
        } else if (event instanceof PageChangedEvent) {
            PageChangedEvent pageChangedEvent = (PageChangedEvent) event;
            if (pageChangedEvent.isEqualWindow(this)) {
                // Adopts the new page's search root context. If that context is null,
                // updateSearchContext resets the page id to the default and runs no search.
                Page page = pageChangedEvent.getSource();
                if (page != null) {
                    updateSearchContext(page.getSearchRootContent());
                }
            }
        }
    }

    /**
     * Disables the field while offline and enables it otherwise.
     */
    protected void onConnectionEvent(ConnectionEvent event) {
        if (event.isOffline()) {
            searchField.setEnabled(false);
        } else {
            searchField.setEnabled(true);
        }
    }

    /**
     * Sends the current search to the selected persons.
     */
    @at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "searchForSomebodyEnabled")
    public void searchForSomebody() {
        // For each selected person, sends a SEARCH command addressed to the user name. Its
        // arguments are the option id, the current search text and the root identity, or null when
        // there is no root.
        PersonSelectionDialog dialog = new PersonSelectionDialog(remoteService);
        ListResult<Person> result = dialog.show(getRootComponent());
        if (result.isFinished()) {
            List<Person> persons = result.getValue();
            for (Person person : persons) {
                CommandDescriptor commandDescriptor = new CommandDescriptor("SEARCH");
                commandDescriptor.setRecipient(person.getUserName());
                SearchContext context = getContext();
                String searchText = context.getSearchText();
                SearchOption option = context.getOption();
                Identity root = context.getRoot();

                commandDescriptor.setArguments(option.getId(), searchText, root == null ? null : root.getIdentity());
                remoteService.sendCommand(commandDescriptor);
            }
        }
    }

    /**
     * Disabled when offline, when command sending is off, or in location search.
     */
    public boolean isSearchForSomebodyEnabled() {
        if (isOffline()) {
            return false;
        }
        if (!isSendCommandEnabled()) {
            return false;
        }
        if (isLocationSearch()) {
            return false;
        }
        return true;
    }

    @at.faw.application.Action(enabledProperty = "searchRemoteEnabled")
    public void searchRemote() {
        // Opens the remote search with the context's current text.
        remoteService.openSearch(getContext().getSearchText());
    }

    public boolean isSearchRemoteEnabled() {
        if (isOffline()) {
            return false;
        }
        if (isLocationSearch()) {
            return false;
        }
        return true;
    }

    @at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "searchInMapEnabled")
    public void searchInMap() {
        // Searches the field's current text on the map page rather than the current page. The
        // action is disabled in location mode, so the page is shown with the context.
        SearchContext context = getContext();
        context.setSearchText(searchField.getText());
        context.setExecuteSearch(true);
        search(context, "mapPage", false);
    }

    public boolean isSearchInMapEnabled() {
        if (isOffline()) {
            return false;
        }
        if (!isShowMapEnabled()) {
            return false;
        }
        if (isLocationSearch()) {
            return false;
        }
        return true;
    }

    /**
     * Executes the search for the current contents of the search field in the current window's current page.
     */
    @at.faw.application.Action
    public void search() {
        // Takes the text straight from the field, so it works without waiting for the
        // instant-search delay.
        SearchContext context = getContext();
        context.setSearchText(searchField.getText());
        context.setExecuteSearch(true);
        search(context, getCurrentPageId(), false);
    }

    /**
     * Per-page settings: enabled decides whether a root context may select this page id, and
     * primary marks the default page.
     */
    public static class SearchPageConfig {
        private String pageId;
        private boolean enabled;
        private boolean primary;

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }
    }

}
