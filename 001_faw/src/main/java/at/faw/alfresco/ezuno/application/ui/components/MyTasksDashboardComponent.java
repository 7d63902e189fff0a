/*
 * Shows the signed-in user's remote workflow tasks in a dashboard list, filtered by a Query chosen
 * in a header combo box. Choosing a filter, or focus returning to the dashboard page, calls
 * refresh(). refresh() builds a TaskQuery from the current Query, loads the user's tasks in a
 * background ApplicationTask and passes the result to the TaskModel on success. TaskLabelProvider
 * renders each task as HTML with an icon keyed by priority and status. Toolbar, context menu,
 * mouse and keyboard all drive the same annotated actions, whose enabled properties read the list
 * selection, the RemoteService online state and the action context. createContent() must run
 * before refresh() has any effect, because it creates the list and the model.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.events.ApplicationFocusEvent;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderComboBoxRenderer;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.EnumLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Model;
import at.faw.alfresco.ezuno.model.remote.Task;
import at.faw.alfresco.ezuno.model.remote.TaskInitiator;
import at.faw.alfresco.ezuno.model.remote.TaskOwner;
import at.faw.alfresco.ezuno.model.remote.TaskQuery;
import at.faw.alfresco.ezuno.model.remote.TaskState;
import at.faw.alfresco.ezuno.model.remote.Tasks;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.DefaultInputBlocker;
import at.faw.application.ResourceMap;
import at.faw.swing.DynamicComboBoxModel;
import at.faw.swing.XDynamicMenu;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XList;
import at.faw.swing.XLoadingMenu;
import at.faw.swing.model.Row;
import at.faw.swing.model.Value;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Dashboard panel displaying a list of tasks.
 *
 */
public class MyTasksDashboardComponent extends AbstractDashboardComponent {

    private static final Logger logger = LoggerFactory.getLogger(MyTasksDashboardComponent.class);

    /**
     * Created in createContent() and null until then; getSelectedTask() and isSingleSelection()
     * treat null as no selection.
     */
    private XList list;
    /**
     * Shared by the list and by the refresh task's succeeded callback, which replaces its
     * contents.
     */
    private TaskModel model;

    /**
     * Used for the online check, task loading and every remote open, edit and start call, so it
     * must be set before any of these run.
     */
    private RemoteService remoteService;

    /**
     * Page size put on every refresh query, replacing the 50 that Query.createQueryTemplate()
     * sets.
     */
    private int maxResults = 50;

    /**
     * Read once in createContent() when the list is built, so a change after that does not reach
     * an existing list.
     */
    private int layoutOrientation = JList.VERTICAL;
    private int visibleRowCount = 8;

    /**
     * Current filter. createContent() sets it to ACTIVE and the combo box listener replaces it;
     * refresh() does nothing while it is null.
     */
    private Query query;

    /**
     * Read by GoToAction for the name and icon of each related item in the context menu's items
     * submenu.
     */
    private ElementReferenceLabelProvider labelProvider;

    public MyTasksDashboardComponent() {
    }

    public void setLabelProvider(ElementReferenceLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public void setLayoutOrientation(int layoutOrientation) {
        this.layoutOrientation = layoutOrientation;
    }

    public void setVisibleRowCount(int visibleRowCount) {
        this.visibleRowCount = visibleRowCount;
    }

    /**
     * Sets the maximum number of items in a query fetch. Default is <code>50</code>.
     *
     * @param maxResults The maximum number of items in a query fetch.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    protected int getMaxResults() {
        return maxResults;
    }

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    protected boolean isOnline() {
        // Delegates to the remote service on every call, so enabled properties always reflect the
        // live connection state.
        return remoteService.isOnline();
    }

    protected boolean isOffline() {
        return !isOnline();
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Refreshes all items in the list.
     */
    @Override
    @at.faw.application.Action(enabledProperty = "refreshEnabled")
    public void refresh() {
        // The list and model exist only after createContent(), loading needs a connection, and the
        // query supplies the filter, so all three conditions must hold.
        if (isControlCreated() && isOnline() && getQuery() != null) {
            final TaskQuery query = getQuery().createQuery();
            // createQuery() returns a new TaskQuery on each call, so this override affects only
            // this refresh.
            query.setMaxItems(getMaxResults()); // overrides the default maximum number of items

            // Create task for refreshing the list
            ApplicationTask<List<Task>, Object> task = createRefreshTask(query);
            // With scope NONE the blocker is attached to the root component without blocking the
            // dashboard; the blocking dialog delay is then set to 2000.
            DefaultInputBlocker blocker = new DefaultInputBlocker(task, at.faw.application.Task.BlockingScope.NONE,
                getRootComponent());
            blocker.setBlockingDialogDelay(2000);
            task.setInputBlocker(blocker);
            // Execute task
            getApplication().getContext().getTaskService().execute(task);
        }
        // Reached on every path, including offline and before the control exists. The task runs
        // through the application's task service, so the list changes later in succeeded(), not
        // here.
        super.refresh();
    }

    /**
     * This property is <code>refreshEnabled=isRefreshEnabled()</code>.
     *
     * @return true if the action {@link #refresh()} is enabled
     * @see #refresh()
     */
    public boolean isRefreshEnabled() {
        // Bound through the enabledProperty of refresh(), so the toolbar button and F5 follow the
        // connection state.
        return isOnline();
    }

    @Override
    protected JToolBar createHeaderToolBar() {
        JToolBar toolBar = super.createHeaderToolBar();
        ActionMap actionMap = getActionMap();
        SwingActionRegistryContext<Model> actionContext = getActionContext();

        // Refresh
        javax.swing.Action action = actionMap.get("refresh");
        // Each action is added only if the action context lets it be visible. The separator after
        // refresh appears only with it, while the separator before openRemote is always added.
        if (actionContext.isActionVisible(action)) {
            toolBar.add(action);
            // Separator
            toolBar.addSeparator();
        }

        // Open workflow
        action = actionMap.get("openWorkflowRemote");
        // openWorkflowRemote and startWorkflowRemote form one group, closed by the separator that
        // follows them.
        if (actionContext.isActionVisible(action)) {
            toolBar.add(action);
        }

        // Start workflow
        action = actionMap.get("startWorkflowRemote");
        if (actionContext.isActionVisible(action)) {
            toolBar.add(action);
        }

        // Separator
        toolBar.addSeparator();

        // Open remote
        action = actionMap.get("openRemote");
        if (actionContext.isActionVisible(action)) {
            toolBar.add(action);
        }

        // Edit remote
        action = actionMap.get("editRemote");
        if (actionContext.isActionVisible(action)) {
            toolBar.add(action);
        }

        return toolBar;
    }

    @Override
    protected JComponent createContent() {
        // Must come before setSelectedItem below, so the combo box opens on ACTIVE, the same query
        // refresh() will use.
        setQuery(Query.ACTIVE); // default query, for items in the combo box

        ResourceMap resourceMap = getResourceMap();
        ComponentFactory factory = ComponentFactory.getInstance();

        // Panel
        JPanel panel = factory.createPanel(new BorderLayout());

        // Toolbar
        JToolBar header = factory.createToolBar();
        factory.setControlBorder(header, 0, 0, 1, 0, 2, 3, 2, 0);

        // Selector
        JComboBox<Query> selector = factory.createComboBox();
        // Offers every Query constant in declaration order, labelled through the enum label
        // provider.
        selector.setModel(new DynamicComboBoxModel<Query>(Query.values()));
        selector.setRenderer(new LabelProviderComboBoxRenderer<Query>(new EnumLabelProvider(resourceMap)));
        selector.setSelectedItem(getQuery()); // set the default item
        // The listener is added after setSelectedItem, so setting the default does not trigger a
        // refresh. A combo box fires a DESELECTED and a SELECTED event for each change; only
        // SELECTED is handled, so each change refreshes once.
        selector.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    Query filter = (Query) e.getItem();
                    setQuery(filter);
                    refresh();
                }
            }
        });
        // Caps the width at the preferred size so the toolbar cannot stretch the combo box; the
        // glue after it takes the spare space.
        selector.setMaximumSize(selector.getPreferredSize());
        header.add(selector);

        // Glue
        header.add(Box.createHorizontalGlue());

        // Add toolbar to panel
        panel.add(header, BorderLayout.NORTH);

        // Create list
        model = new TaskModel();
        list = factory.createList(model);
        {
            // Orientation and row count come from the setters, so those must be called before
            // createContent() runs.
            list.setLayoutOrientation(this.layoutOrientation);
            list.setVisibleRowCount(this.visibleRowCount);
            // Renderer
            final TaskLabelProvider taskLabelProvider = new TaskLabelProvider(resourceMap);
            // createEmptyBorder takes top, left, bottom, right, so each cell gets 5 px padding at
            // the top, left and right and 2 px at the bottom.
            LabelProviderListCellRenderer<Object> renderer = new LabelProviderListCellRenderer<Object>(taskLabelProvider,
                BorderFactory.createEmptyBorder(5, 5, 2, 5));
            list.setCellRenderer(renderer);
            // Mouse
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // An open trigger calls open(), which edits if allowed and otherwise opens the
                    // task. Any other press is also checked as a popup trigger, since platforms
                    // differ on whether press or release raises it.
                    if (MouseSupport.isOpenTrigger(e)) {
                        // Open trigger -> open
                        open();
                    }
                    else {
                        showPopup(e);
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    showPopup(e);
                }
                private void showPopup(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        // Select entry if it is not selected
                        if (list.getSelectedIndices().length <= 1) {
                            // With zero or one row selected, a right-click moves the selection to
                            // the row under the pointer. A larger multi-selection is kept as it
                            // is. locationToIndex gives -1 for an empty list.
                            int index = list.locationToIndex(e.getPoint());
                            if (index > -1) { // never select a NONE item
                                list.setSelectedIndex(index);
                            }
                        }
                        // Show context menu
                        JPopupMenu menu = createContextMenu();
                        // A new menu is built for each popup, so its entries match the current
                        // selection and online state.
                        menu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
            // Selection
            list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Makes the framework read the enabled properties again, such as
                    // openRemoteEnabled, because all of them depend on the selection.
                    ActionSupport.fireActionsChanged(MyTasksDashboardComponent.this);
                }
            });
            // ToolTip
            list.setToolTipValue(new Value<Row, String>() {
                // TaskLabelProvider answers TOOLTIP requests with null, so this Value yields null
                // for every row.
                @Override
                public String getValue(Row row) {
                    Object value = list.getElementAt(row.getIndex());
                    return taskLabelProvider.getLabel(value, ConfigurableLabelProvider.LabelType.TOOLTIP);
                }
            });
            // Add actions to list
            ActionMap actionMap = getActionMap();
            // Copies this component's actions into the list's action map, so the ENTER and F5
            // bindings below find openRemote and refresh by name while the list has focus.
            ActionSupport.putAll(actionMap, list.getActionMap());
            // Add input bindings to list
            InputMap inputMap = list.getInputMap();
            inputMap.put(KeyStroke.getKeyStroke("ENTER"), "openRemote");
            inputMap.put(KeyStroke.getKeyStroke("F5"), "refresh");

            // Create scroll pane
            JScrollPane scrollPane = factory.createScrollPane(list, 20, 30);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            panel.add(scrollPane, BorderLayout.CENTER);
        }

        return panel;
    }

    protected JPopupMenu createContextMenu() {
        // Entries are built in load() rather than here. openWorkflowRemote gets a separator after
        // it only when it is shown, and the items submenu always gets one before it.
        return new XDynamicPopupMenu() {
            private static final long serialVersionUID = 1L;
            @Override
            protected void load() {
                ResourceMap resourceMap = MyTasksDashboardComponent.this.getResourceMap();
                ActionMap actionMap = MyTasksDashboardComponent.this.getActionMap();
                SwingActionRegistryContext<Model> actionContext = MyTasksDashboardComponent.this.getActionContext();

                // Open workflow
                javax.swing.Action action = actionMap.get("openWorkflowRemote");
                if (actionContext.isActionVisible(action)) {
                    add(action);
                    addSeparator();
                }

                // Open remote
                action = actionMap.get("openRemote");
                if (actionContext.isActionVisible(action)) {
                    add(action);
                }

                // Edit remote
                action = actionMap.get("editRemote");
                if (actionContext.isActionVisible(action)) {
                    add(action);
                }

                // Items
                if (actionContext.isVisible("items", null)) {
                    // Submenu whose entries are fetched from the remote service for the selected
                    // task, with one GoToAction per related item.
                    XDynamicMenu menu = new XLoadingMenu<ElementReference>(false) {
                        private static final long serialVersionUID = 1L;
                        @Override
                        public boolean isEnabled() {
                            // Stays disabled offline or when no task is selected.
                            return super.isEnabled() && isOnline() && getSelectedTask() != null;
                        }
                        @Override
                        protected PageIterator<ElementReference> fetch() {
                            Task task = getSelectedTask();
                            // Falls back to an empty iterator if the selection is cleared between
                            // opening the menu and loading it.
                            return task == null ?
                                    new EmptyPageIterator<ElementReference>() : remoteService.getItems(task);
                        }
                        @Override
                        protected void process(ElementReference item) {
                            add(new GoToAction(item));
                        }
                    };
                    menu.setText(resourceMap.getString("items.Action.text"));
                    addSeparator();
                    add(menu);
                }
            }
        };
    }

    /**
     * Menu action that shows one related item. Name and icon are read from labelProvider in the
     * constructor, so labelProvider must be set by the time the submenu loads.
     */
    protected class GoToAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private transient ElementReference reference;
        public GoToAction(ElementReference reference) {
            putValue(javax.swing.Action.NAME,
                labelProvider.getLabel(reference, ConfigurableLabelProvider.LabelType.NAME));
            putValue(javax.swing.Action.SMALL_ICON,
                labelProvider.getIcon(reference));
            this.reference = reference;
        }
        @Override
        public boolean isEnabled() {
            // Checks the online state on every query, so entries already listed turn disabled
            // after a disconnect.
            return super.isEnabled() && isOnline();
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Switches the window to the repository explorer page and passes the reference as its
            // argument.
            getWindow().showPage("repositoryExplorerPage", reference);
        }
    }

    /**
     * Creates {@code Task} for refreshing the list.
     *
     * @param query The query
     * @return The new task
     */
    public ApplicationTask<List<Task>, Object> createRefreshTask(final TaskQuery query) {
        // doInBackground runs loadTasks away from the event thread. failed only logs, leaving the
        // list unchanged. succeeded swaps the contents, and a null result leaves the list as it
        // is.
        return new ApplicationTask<List<Task>, Object>() {
            @Override
            protected List<Task> doInBackground() throws Exception {
                return loadTasks(query);
            }
            @Override
            protected void failed(Throwable cause) {
                logger.error("Error loading tasks, caused by " + cause.getMessage(), cause);
            }
            @Override
            protected void succeeded(List<Task> result) {
                if (result != null) {
                    // The selection is cleared before the contents change, so old indices do not
                    // end up pointing at different tasks.
                    list.clearSelection();
                    model.setTasks(result);
                }
            }
        };
    }

    protected List<Task> loadTasks(TaskQuery query) {
        // Checked again because the connection may drop after refresh() queued the task. The empty
        // list then empties the view in succeeded().
        if (remoteService.isOffline()) {
            return Collections.emptyList();
        }
        // Set user name
        User user = remoteService.getConnectionState().getUser();
        // Restricts the query to the signed-in user. It modifies the caller's query, which
        // refresh() creates new each time.
        query.setAuthority(user.getUserName());
        // Get tasks
        Tasks tasks = remoteService.getTasks(query);
        return tasks.getTasks();
    }

    /**
     * Used for the mouse open trigger. Editing wins when isEditRemoteEnabled() allows it;
     * otherwise openRemote() opens the task, and it does nothing without a selected task.
     */
    public void open() {
        if (isOffline()) {
            return; // do not open anything
        }
        if (isEditRemoteEnabled()) {
            editRemote();
        }
        else {
            openRemote();
        }
    }

    protected boolean isSingleSelection() {
        // False before the list exists and when zero or several rows are selected.
        return list != null && list.getSelectedIndices().length == 1;
    }

    protected Task getSelectedTask() {
        // JList.getSelectedValue returns the row with the lowest selected index, so with several
        // rows selected only that task is seen.
        return list == null ? null : (Task) list.getSelectedValue();
    }

    /**
     * Opens the selected task.
     *
     * @see #isOpenRemoteEnabled()
     * @see #openRemote(Task)
     */
    @at.faw.application.Action(
        block = at.faw.application.Task.BlockingScope.APPLICATION,
        enabledProperty = "openRemoteEnabled"
    )
    public void openRemote() {
        Task task = getSelectedTask();
        openRemote(task);
    }

    /**
     * Checks single selection first, then the online state, then whether the action context
     * disables openRemote for this task.
     */
    public boolean isOpenRemoteEnabled() {
        if (!isSingleSelection()) {
            return false;
        }
        if (isOffline()) {
            return false;
        }
        Task task = getSelectedTask();
        if (getActionContext().isDisabled("openRemote", task)) {
            return false;
        }
        return task != null;
    }

    protected void openRemote(Task task) {
        if (task == null) {
            return;
        }
        remoteService.openTask(task.getId(), null);
    }

    /**
     * Edits the selected task.
     *
     * @see #isEditRemoteEnabled()
     * @see #editRemote(Task)
     */
    @at.faw.application.Action(
        block = at.faw.application.Task.BlockingScope.APPLICATION,
        enabledProperty = "editRemoteEnabled"
    )
    public void editRemote() {
        Task task = getSelectedTask();
        editRemote(task);
    }

    public boolean isEditRemoteEnabled() {
        if (!isSingleSelection()) {
            return false;
        }
        if (isOffline()) {
            return false;
        }
        Task task = getSelectedTask();
        if (task == null) {
            return false;
        }
        if (getActionContext().isDisabled("editRemote", task)) {
            return false;
        }
        // Passes the same checks as openRemote, plus the editable flag. BooleanUtils.isNotFalse
        // treats a null flag as editable, so only an explicit false blocks editing.
        return BooleanUtils.isNotFalse(task.getIsEditable());
    }

    protected void editRemote(Task task) {
        if (task == null) {
            return;
        }
        remoteService.editTask(task.getId(), null);
    }

    /**
     * Starts a workflow.
     *
     * @see #isStartWorkflowRemoteEnabled()
     */
    @at.faw.application.Action(
        block = at.faw.application.Task.BlockingScope.APPLICATION,
        enabledProperty = "startWorkflowRemoteEnabled"
    )
    public void startWorkflowRemote() {
        // Starts a workflow with no attached items, so it needs no selection, only a connection
        // and an action context that allows it.
        remoteService.startWorkflow(Collections.<ElementReference>emptyList(), null);
    }

    public boolean isStartWorkflowRemoteEnabled() {
        // Checked with a null target because this action does not depend on a task.
        if (getActionContext().isDisabled("startWorkflowRemote", null)) {
            return false;
        }
        return isOnline();
    }

    /**
     * Opens the workflow of the selected task.
     *
     * @see #isOpenWorkflowRemoteEnabled()
     * @see #openWorkflowRemote(Task)
     */
    @at.faw.application.Action(
        block = at.faw.application.Task.BlockingScope.APPLICATION,
        enabledProperty = "openWorkflowRemoteEnabled"
    )
    public void openWorkflowRemote() {
        Task task = getSelectedTask();
        openWorkflowRemote(task);
    }

    public boolean isOpenWorkflowRemoteEnabled() {
        if (!isSingleSelection()) {
            return false;
        }
        if (isOffline()) {
            return false;
        }
        Task task = getSelectedTask();
        if (getActionContext().isDisabled("openWorkflowRemote", task)) {
            return false;
        }
        return task != null;
    }

    protected void openWorkflowRemote(Task task) {
        if (task == null) {
            return;
        }
        // The workflow is opened through the id of the task's workflow instance, not the task id.
        String workflowId = task.getWorkflowInstance().getId();
        remoteService.openWorkflow(workflowId, null);
    }

    //--------------------------------------------------------------------------
    // Application State
    //--------------------------------------------------------------------------

    @Override
    protected void doOnEvent(ApplicationEvent event) {
        // Events that arrive before createContent() are ignored, because refresh() would find no
        // list.
        if (event == null || !isControlCreated()) {
            return;
        }
        if (event.getSource() == this) {
            return; // ignore internal events
        }
        if (event instanceof ApplicationFocusEvent) {
            ApplicationFocusEvent focusEvent = (ApplicationFocusEvent) event;
            // Only a focus gain at window level counts; focus moving inside the window does not
            // refresh.
            if (focusEvent.isFocusGained() && focusEvent.isWindow()) {
                Window window = focusEvent.getWindow();
                // Refreshes only when the focused window is this component's window and it is
                // showing the dashboard page. Returning to that window therefore updates the task
                // list.
                if (WindowUtils.equalWindow(window, getWindow()) && window.isCurrentPage("dashboardPage")) {
                    refresh();
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Helper Classes
    //--------------------------------------------------------------------------

    /**
     * List model for {@code Task}s.
     */
    protected static class TaskModel extends AbstractListModel<Task> {
        private static final long serialVersionUID = 1L;
        /**
         * Owned by the model. setTasks copies into it, so the caller's collection is never kept.
         */
        private transient List<Task> tasks;
        public TaskModel() {
            this.tasks = new ArrayList<Task>();
        }
        @Override
        public int getSize() {
            return tasks.size();
        }
        @Override
        public Task getElementAt(int index) {
            return tasks.get(index);
        }
        /**
         * Sets the items.
         * @param tasks The items
         */
        public void setTasks(Collection<Task> tasks) {
            // The list is cleared and refilled in place, then fireContentsChanged reports the
            // range from 0 to the new size.
            this.tasks.clear();
            this.tasks.addAll(tasks);
            fireContentsChanged(this, 0, tasks.size());
        }
    }

    /**
     * Label provider for {@code Task}s.
     */
    protected static class TaskLabelProvider extends AbstractConfigurableLabelProvider<Object> {
        /**
         * Due dates are shown as a long date only; start dates as a medium date with a short time.
         */
        private static final DateFormat DAY = DateFormat.getDateInstance(DateFormat.LONG);
        private static final DateFormat DAYANDTIME = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        /**
         * Keys are two digits, priority then status, each from 1 to 3, plus 00 for tasks without a
         * priority. They are filled once from the resource map.
         */
        private Map<String, Icon> icons;
        /**
         * Localized captions for the label lines, read once at construction.
         */
        private Map<String, String> labels;
        public TaskLabelProvider(ResourceMap resourceMap) {
            this.icons = new HashMap<String, Icon>();
            icons.put("00", resourceMap.getIcon("task.priority.00.icon"));
            icons.put("11", resourceMap.getIcon("task.priority.11.icon"));
            icons.put("12", resourceMap.getIcon("task.priority.12.icon"));
            icons.put("13", resourceMap.getIcon("task.priority.13.icon"));
            icons.put("21", resourceMap.getIcon("task.priority.21.icon"));
            icons.put("22", resourceMap.getIcon("task.priority.22.icon"));
            icons.put("23", resourceMap.getIcon("task.priority.23.icon"));
            icons.put("31", resourceMap.getIcon("task.priority.31.icon"));
            icons.put("32", resourceMap.getIcon("task.priority.32.icon"));
            icons.put("33", resourceMap.getIcon("task.priority.33.icon"));
            this.labels = new HashMap<String, String>();
            labels.put("owner", resourceMap.getString("task.owner.text"));
            labels.put("owner.notassigned", resourceMap.getString("task.owner.notassigned.text"));
            labels.put("initiator", resourceMap.getString("task.initiator.text"));
            labels.put("dueDate", resourceMap.getString("task.dueDate.text"));
            labels.put("description", resourceMap.getString("task.description.text"));
            labels.put("type", resourceMap.getString("task.type.text"));
            labels.put("startDate", resourceMap.getString("task.startDate.text"));
        }
        @Override
        public String getLabel(Object value, ConfigurableLabelProvider.LabelType type) {
            if (type == ConfigurableLabelProvider.LabelType.TOOLTIP) {
                return null; // disable use of super methods
            }
            // Prepare
            Task task = (Task) value;
            // Builds HTML with a fixed 300 px body width, which makes the renderer wrap long text;
            // each piece of information gets its own paragraph.
            StringBuilder sb = new StringBuilder();

            // Html body
            sb.append("<html><body style=\"width: 300px;\">");

            // Label
            sb.append("<p>");
            // The bpm_description property is preferred. A null or blank value falls back to the
            // task's own description. Example: a property value of " " is blank, so
            // getDescription() is shown.
            Object description = task.getAdditionalProperty("properties.bpm_description");
            String name = description == null ? null : String.valueOf(description);
            if (StringUtils.isBlank(name)) {
                name = task.getDescription();
            }
            sb.append("<b>" + name + "</b>");
            sb.append("</p>");

            // Title, status
            sb.append("<p>");
            sb.append(task.getTitle());
            sb.append(", ");
            sb.append(task.getAdditionalProperty("propertyLabels.bpm_status"));
            sb.append("</p>");

            // Due date
            Date dueDate = task.getWorkflowInstance().getDueDate();
            // getWorkflowInstance() is dereferenced for the due date, start date and initiator, so
            // every listed task must carry one.
            if (dueDate != null) {
                sb.append("<p>");
                Date now = new Date();
                // A due date at or before the current moment gets a red highlight. Example: a task
                // due this morning is highlighted by the afternoon, even though only the date is
                // printed.
                if (dueDate.compareTo(now) <= 0) {
                    sb.append("<span style='background-color: #c92424; color: white'>");
                }
                else {
                    sb.append("<span>");
                }
                sb.append("<b>");
                sb.append(labels.get("dueDate"));
                sb.append(": ");
                sb.append("</b>");
                sb.append(DAY.format(dueDate));
                sb.append("</span>");
                sb.append("</p>");
            }

            // Start date
            Date startDate = task.getWorkflowInstance().getStartDate();
            if (startDate != null) {
                sb.append("<p>");
                sb.append("<b>");
                sb.append(labels.get("startDate"));
                sb.append(": ");
                sb.append("</b>");
                sb.append(DAYANDTIME.format(startDate));
                sb.append("</p>");
            }

            // Initiator
            TaskInitiator initiator = task.getWorkflowInstance().getInitiator();
            if (initiator != null) {
                sb.append("<p>");
                sb.append("<b>");
                sb.append(labels.get("initiator"));
                sb.append(": ");
                sb.append("</b>");
                sb.append(initiator.getDisplayName());
                sb.append("</p>");
            }

            // Owner
            TaskOwner owner = task.getOwner();
            // Only unassigned tasks get a line here, a gray badge with the not-assigned text; an
            // assigned owner is not printed.
            if (owner == null) {
                sb.append("<p>");
                sb.append("<span style='background-color: gray; color: white'>");
                sb.append("&nbsp;");
                sb.append(labels.get("owner.notassigned"));
                sb.append("&nbsp;");
                sb.append("</span>");
                sb.append("</p>");
            }

            // Finally
            sb.append("</body></html>");
            return sb.toString();
        }
        @Override
        public Icon getIcon(Object value, ConfigurableLabelProvider.IconType type, int size) {
            Task task = (Task) value;
            // Priority
            Integer priority = task.getWorkflowInstance().getPriority();
            // A missing priority returns the 00 icon whatever the status; otherwise the priority
            // is clamped to the range 1 to 3.
            if (priority == null) {
                return icons.get("00");
            }
            int p = Math.min(Math.max(priority.intValue(), 1), 3);
            // Status
            TaskState state = TaskState.get(String.valueOf(task.getAdditionalProperty("properties.bpm_status")));
            // Example: priority 0 clamps to 1 and a state priority of 5 clamps to 3, giving key
            // "13". Priority 2 with no state gives key "21".
            int s = state == null ? 1 : Math.min(Math.max(state.getPriority(), 1), 3);
            // Key
            return icons.get(String.valueOf(p) + String.valueOf(s));
        }
    }

    /**
     * Filters offered in the combo box. Each constant builds a new TaskQuery from the shared
     * template and adds its own restriction.
     */
    protected static enum Query {
        ACTIVE {
            @Override
            public TaskQuery createQuery() {
                return createQueryTemplate();
            }
        },
        COMPLETED {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                query.setState(TaskQuery.State.COMPLETED);
                return query;
            }
        },
        HIGH_PRIORITY {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                query.setPriority(1); // high priority
                return query;
            }
        },
        DUE_TODAY {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                // Set "dueBefore" to TODAY 12:00, and "dueAfter" to YESTERDAY 12:00
                Calendar c = getCalendar();
                // The same Calendar is mutated, so dueBefore must be read at today 12:00 before
                // the day moves back to set dueAfter.
                c.set(Calendar.HOUR_OF_DAY, 12);
                query.setDueBefore(c.getTime());
                c.add(Calendar.DATE, -1);
                query.setDueAfter(c.getTime());
                return query;
            }
        },
        ASSIGNED_TO_ME {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                query.setPooledTasks(Boolean.FALSE); // Tasks assigned to the authority
                return query;
            }
        },
        NOT_ASSIGNED {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                query.setPooledTasks(Boolean.TRUE); // Tasks available (unassigned) to the authority
                return query;
            }
        },
        OVERDUE {
            @Override
            public TaskQuery createQuery() {
                TaskQuery query = createQueryTemplate();
                // Set "dueBefore" to YESTERDAY 12:00
                Calendar c = getCalendar();
                // Here the day is moved first and the hour set after, so dueBefore ends at
                // yesterday 12:00.
                c.add(Calendar.DATE, -1);
                c.set(Calendar.HOUR_OF_DAY, 12);
                query.setDueBefore(c.getTime());
                return query;
            }
        };
        private static Calendar getCalendar() {
            // Builds midnight of the current day in the default time zone by setting each field
            // below the day to its minimum.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY,  c.getActualMinimum(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
            return c;
        }
        /**
         * Requests the priority, status, due date and description properties that the label and
         * icon code read, and excludes types matching wcmwf:*. It starts at the first item with a
         * limit of 50, which refresh() replaces with maxResults.
         */
        protected TaskQuery createQueryTemplate() {
            TaskQuery query = new TaskQuery();
            Set<String> properties = new LinkedHashSet<String>();
            properties.add("bpm_priority");
            properties.add("bpm_status");
            properties.add("bpm_dueDate");
            properties.add("bpm_description");
            query.setProperties(properties);
            query.setExclude("wcmwf:*");
            query.setSkipCount(0);
            query.setMaxItems(50);
            return query;
        }
        /**
         * Each call must return a new TaskQuery, because refresh() and loadTasks() modify it.
         */
        public abstract TaskQuery createQuery();
    }
}
