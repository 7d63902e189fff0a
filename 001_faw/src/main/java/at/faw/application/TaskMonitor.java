package at.faw.application;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the tasks of the application's task services for views like a status bar.
 * <p>
 * Bound properties: "tasks" (the tasks not yet done, in the order executed) and
 * "foregroundTask" (the task started last that is not done). Every property change of the
 * foreground task ("started", "message", "progress", "done" ...) is passed on with the task as
 * source. Events come on the event dispatch thread.
 */
public class TaskMonitor {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final List<Task<?, ?>> tasks = new ArrayList<>();
    private final PropertyChangeListener taskPCL = new TaskPCL();
    private Task<?, ?> foregroundTask;

    /**
     * @param context the context whose task services are followed
     */
    public TaskMonitor(ApplicationContext context) {
        PropertyChangeListener servicePCL = new TaskServicePCL();
        for (TaskService taskService : context.getTaskServices()) {
            taskService.addPropertyChangeListener(servicePCL);
        }
    }

    /**
     * @return a copy of the tasks not yet done
     */
    public List<Task<?, ?>> getTasks() {
        return new ArrayList<>(tasks);
    }

    private void setForegroundTask(Task<?, ?> task) {
        Task<?, ?> oldTask = foregroundTask;
        foregroundTask = task;
        changeSupport.firePropertyChange("foregroundTask", oldTask, task);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Takes over the task lists of the task services.
     */
    private class TaskServicePCL implements PropertyChangeListener {

        @Override
        @SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent event) {
            if (!"tasks".equals(event.getPropertyName())) {
                return;
            }
            List<Task<?, ?>> oldServiceTasks = (List<Task<?, ?>>) event.getOldValue();
            List<Task<?, ?>> newServiceTasks = (List<Task<?, ?>>) event.getNewValue();
            List<Task<?, ?>> oldTasks = getTasks();
            for (Task<?, ?> task : oldServiceTasks) {
                // The foreground task's listener stays until it has passed on "done".
                if (!newServiceTasks.contains(task) && tasks.remove(task) && task != foregroundTask) {
                    task.removePropertyChangeListener(taskPCL);
                }
            }
            for (Task<?, ?> task : newServiceTasks) {
                if (!tasks.contains(task)) {
                    tasks.add(task);
                    task.addPropertyChangeListener(taskPCL);
                }
            }
            changeSupport.firePropertyChange("tasks", oldTasks, getTasks());
        }
    }

    private Task<?, ?> lastStartedTask() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task<?, ?> task = tasks.get(i);
            if (task.isStarted()) {
                return task;
            }
        }
        return null;
    }

    /**
     * Makes a started task the foreground task and passes on the foreground task's events.
     */
    private class TaskPCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            Task<?, ?> task = (Task<?, ?>) event.getSource();
            String propertyName = event.getPropertyName();
            if ("started".equals(propertyName) && task != foregroundTask) {
                setForegroundTask(task);
            }
            if (task == foregroundTask) {
                changeSupport.firePropertyChange(event);
                if ("done".equals(propertyName)) {
                    task.removePropertyChangeListener(this);
                    setForegroundTask(lastStartedTask());
                }
            }
        }
    }
}
