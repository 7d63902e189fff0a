/*
 * Shows the tasks of a TaskMonitor in a document-modal dialog, where the user can cancel the
 * selected task, cancel all open tasks or start a test task. The model and list are assigned only
 * in createContent, so the cancel actions, onShow and onFinish depend on it having run first.
 * onShow subscribes the model to the monitor and onFinish unsubscribes it, so the list follows
 * task changes only while the dialog is open. TaskMonitorModel keeps no copy of the tasks: it
 * reads the monitor on every call. TaskLabelProvider renders each row as a two-paragraph HTML
 * label.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.TaskMonitor;
import at.faw.swing.XList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

public class TaskDialog extends AbstractDialog<Void> {
    public static final String CANCEL_ONE_OPTION = "cancelOne";
    public static final String CANCEL_ALL_OPTION = "cancelAll";
    public static final String START_TEST_TASK_OPTION = "startTestTask";
    private TaskMonitor monitor;
    private XList list;
    private TaskMonitorModel model;
    private String message;
    private String title;

    /**
     * Without a title or message, getTitle falls back to the superclass and createContent adds no
     * message label.
     */
    public TaskDialog(TaskMonitor monitor) {
	this(monitor, null, null, CANCEL_ONE_OPTION, CANCEL_ALL_OPTION, "ok");
    }

    /**
     * Title and message may be null; the options are handed to setOptions unchanged.
     */
    public TaskDialog(TaskMonitor monitor, String title, String message, String... options) {
	super();
	this.monitor = monitor;
	setOptions(options);
	this.title = title;
	this.message = message;
    }

    @Override
    protected String getTitle() {
	return title != null ? title : super.getTitle();
    }

    @Override
    protected java.awt.Dialog.ModalityType getModalityType() {
	return java.awt.Dialog.ModalityType.DOCUMENT_MODAL;
    }

    /**
     * The enabled state is recomputed whenever ActionSupport.fireActionsChanged runs, which
     * happens on show and on each selection change.
     */
    @Action(enabledProperty = "cancelOneEnabled")
    public void cancelOne() {
	Task<?, ?> task = (Task<?, ?>) list.getSelectedValue();
	// Cancels only a task that is neither cancelled nor done; isCancelOneEnabled applies the same
	// test, so the action is disabled otherwise.
	if ((task != null) && !task.isCancelled() && !task.isDone()) {
	    task.cancel(false);
	}
    }

    public boolean isCancelOneEnabled() {
	Task<?, ?> task = (Task<?, ?>) list.getSelectedValue();
	return (task != null) && !task.isCancelled() && !task.isDone();
    }

    @Action(enabledProperty = "cancelAllEnabled")
    public void cancelAll() {
	// Walks the monitor's current task list and skips tasks that are already cancelled or done.
	List<Task<?, ?>> tasks = model.list();
	for (Task<?, ?> task : tasks) {
	    if (!task.isCancelled() && !task.isDone()) {
		task.cancel(false);
	    }
	}
    }

    public boolean isCancelAllEnabled() {
	// True whenever the monitor holds any task, even if every task is already done or cancelled.
	return model.getSize() > 0;
    }

    @Action(enabledProperty = "startTestTaskEnabled")
    public SimpleApplicationTask startTestTask() {
	return new SimpleApplicationTask() {
	    @Override
	    protected Object doInBackground() throws Exception {
		while (!isCancelled()) {
		    setMessage(DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(new Date()));
		    Thread.sleep(3000);
		}
		return null;
	    }
	};
    }

    public boolean isStartTestTaskEnabled() {
	return true;
    }

    @Override
    protected Result<Void> onFinish() {
	// Stops listening before building the result, so the monitor no longer calls the model once
	// the dialog closes; the result holds the chosen option and a null value.
	model.stop();
	return new SingleResult<Void>(getOption(), null);
    }

    @Override
    protected void onShow() {
	super.onShow();
	// Listening starts only when the dialog is shown, and firing actionsChanged afterwards
	// refreshes the enabled states for the current tasks.
	model.start();
	ActionSupport.fireActionsChanged(this);
    }

    @Override
    protected JComponent createContent() {
	ComponentFactory factory = ComponentFactory.getInstance();

	JPanel container = factory.createDialogPanel(new BorderLayout(5, 5));
	if (message != null) {
	    container.add(factory.createMultiLineLabel(message, 10), BorderLayout.NORTH);
	}

	// The model reads its starting size from the monitor here but receives no events until onShow
	// calls start.
	model = new TaskMonitorModel(monitor);

	list = factory.createList(model);
	list.setCellRenderer(new LabelProviderListCellRenderer<Task<?, ?>>(new TaskLabelProvider(getResourceMap()), BorderFactory.createEmptyBorder(5, 5, 2, 5)));
	JScrollPane scrollPane = factory.createScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	factory.setControlBorder(scrollPane, 1);

	JPanel scrollPaneContainer = factory.createDialogPanel(new BorderLayout());
	scrollPaneContainer.add(scrollPane, BorderLayout.CENTER);
	container.add(scrollPaneContainer, BorderLayout.CENTER);
	container.setPreferredSize(new Dimension(400, 200));

	// A selection change alters isCancelOneEnabled, so the action states are refreshed on each
	// change.
	list.addListSelectionListener(new ListSelectionListener() {
	    @Override
	    public void valueChanged(ListSelectionEvent e) {
		ActionSupport.fireActionsChanged(TaskDialog.this);
	    }
	});
	return container;
    }

    /**
     * reportedSize is the row count last announced to list listeners. fireContentsChanged can then
     * remove exactly the rows the view believes exist, even after the monitor's list has already
     * changed size.
     */
    protected static class TaskMonitorModel extends AbstractListModel<Task<?, ?>> implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private TaskMonitor monitor;
	private int reportedSize;

	public TaskMonitorModel(TaskMonitor monitor) {
	    super();
	    this.monitor = monitor;
	    this.reportedSize = monitor.getTasks().size();
	}

	public List<Task<?, ?>> list() {
	    return monitor.getTasks();
	}

	@Override
	public int getSize() {
	    return monitor.getTasks().size();
	}

	@Override
	public Task<?, ?> getElementAt(int index) {
	    return list().get(index);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	    // A "tasks" change rebuilds every row, while a "message" change repaints only the row of
	    // the task that sent the event.
	    if (evt.getPropertyName().equals("tasks")) {
		fireContentsChanged();
	    } else if (evt.getPropertyName().equals("message")) {
		Task<?, ?> task = (Task<?, ?>) evt.getSource();
		// A task no longer in the list gives index -1, and then no event is fired.
		int index = list().indexOf(task);
		if (index >= 0) {
		    fireContentsChanged(this, index, index);
		}
	    }
	}

	protected void fireContentsChanged() {
	    // Example: with 3 rows reported and 2 tasks now present, rows 0..2 are removed, rows 0..1
	    // are added and reportedSize becomes 2.
	    int oldSize = reportedSize;
	    reportedSize = getSize();
	    // Every previously reported row is reported removed, then every current row re-added.
	    if (oldSize > 0) {
		fireIntervalRemoved(this, 0, oldSize - 1);
	    }
	    if (reportedSize > 0) {
		fireIntervalAdded(this, 0, reportedSize - 1);
	    }
	}

	public void start() {
	    monitor.addPropertyChangeListener(this);
	}

	public void stop() {
	    monitor.removePropertyChangeListener(this);
	}
    }

    protected static class TaskCellRenderer extends LabelProviderListCellRenderer<Task<?, ?>> {
	private static final long serialVersionUID = 1L;

	public TaskCellRenderer(ConfigurableLabelProvider<Task<?, ?>> labelProvider) {
	    super(labelProvider);
	}
    }

    /**
     * The icon is loaded once in the constructor and returned for every task, whatever the icon
     * type or size.
     */
    protected static class TaskLabelProvider extends AbstractConfigurableLabelProvider<Task<?, ?>> {
	private ResourceMap resourceMap;
	private Icon icon;

	public TaskLabelProvider(ResourceMap resourceMap) {
	    super();
	    this.resourceMap = resourceMap;
	    this.icon = resourceMap.getIcon("task.icon");
	}

	@Override
	public String getLabel(Task<?, ?> task, ConfigurableLabelProvider.LabelType type) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("<html>");
	    sb.append("<body>");

	    sb.append("<p>");
	    // The task.text resource receives the task's hash code, its trimmed title and its trimmed
	    // message, and a null title or message becomes an empty string.
	    sb.append(resourceMap.getString("task.text", task.hashCode(), StringUtils.trimToEmpty(task.getTitle()), StringUtils.trimToEmpty(task.getMessage())));
	    sb.append("</p>");

	    long duration = task.getExecutionDuration(TimeUnit.MILLISECONDS);
	    sb.append("<p>");
	    StringBuilder progressText = new StringBuilder();
	    int progress = task.getProgress();
	    // A progress of 0 or less leaves the progress text empty; a progress of 42 gives "42%".
	    if (progress > 0) {
		progressText.append(progress);
		progressText.append("%");
	    }
	    // The execution time in milliseconds becomes a Joda Period and is printed in words; for
	    // example, 65000 ms is a period of 1 minute and 5 seconds.
	    sb.append(resourceMap.getString("task.state", progressText.toString(), PeriodFormat.wordBased().print(new Period(duration))));
	    sb.append("</p>");

	    sb.append("</body>");
	    sb.append("</html>");

	    task.getMessage();
	    return sb.toString();
	}

	@Override
	public Icon getIcon(Task<?, ?> value, ConfigurableLabelProvider.IconType type, int size) {
	    return icon;
	}
    }
}
