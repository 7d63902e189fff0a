package at.faw.application;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Executes {@link Task}s on a thread pool and keeps the list of tasks not yet done (bound
 * property "tasks", fired on the event dispatch thread). A task's input blocker blocks when the
 * task is executed and unblocks when it is done.
 */
public class TaskService {

    private final String name;
    private final ExecutorService executorService;
    private final List<Task<?, ?>> tasks = new ArrayList<>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final PropertyChangeListener taskPCL = new TaskPCL();

    /**
     * Creates a task service on a pool that keeps 3 threads and adds threads as tasks need them.
     */
    public TaskService(String name) {
        this(name, createExecutorService(name));
    }

    public TaskService(String name, ExecutorService executorService) {
        if (name == null || executorService == null) {
            throw new IllegalArgumentException("null name or executor service");
        }
        this.name = name;
        this.executorService = executorService;
    }

    private static ExecutorService createExecutorService(String name) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "TaskService-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public final String getName() {
        return name;
    }

    /**
     * Executes a task that has not run yet.
     *
     * @param task the task
     */
    public void execute(Task<?, ?> task) {
        if (task == null) {
            throw new IllegalArgumentException("null task");
        }
        if (!task.isPending() || task.getTaskService() != null) {
            throw new IllegalArgumentException("task has already been executed");
        }
        task.setTaskService(this);
        List<Task<?, ?>> oldTasks;
        List<Task<?, ?>> newTasks;
        synchronized (tasks) {
            oldTasks = new ArrayList<>(tasks);
            tasks.add(task);
            newTasks = new ArrayList<>(tasks);
        }
        task.addPropertyChangeListener(taskPCL);
        firePropertyChange("tasks", oldTasks, newTasks);
        Task.InputBlocker inputBlocker = task.getInputBlocker();
        if (inputBlocker != null && inputBlocker.getScope() != Task.BlockingScope.NONE) {
            runOnEventDispatchThread(inputBlocker::block);
        }
        executorService.execute(task);
    }

    /**
     * @return the tasks executed and not yet done
     */
    public List<Task<?, ?>> getTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    /**
     * Lets running tasks end and accepts no new ones.
     */
    public final void shutdown() {
        executorService.shutdown();
    }

    public final boolean isShutdown() {
        return executorService.isShutdown();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        runOnEventDispatchThread(() -> changeSupport.firePropertyChange(propertyName, oldValue, newValue));
    }

    private static void runOnEventDispatchThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Removes a task when it is done and releases its input.
     */
    private class TaskPCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (!"done".equals(event.getPropertyName())) {
                return;
            }
            Task<?, ?> task = (Task<?, ?>) event.getSource();
            task.removePropertyChangeListener(this);
            List<Task<?, ?>> oldTasks;
            List<Task<?, ?>> newTasks;
            synchronized (tasks) {
                oldTasks = new ArrayList<>(tasks);
                tasks.remove(task);
                newTasks = new ArrayList<>(tasks);
            }
            firePropertyChange("tasks", oldTasks, newTasks);
            Task.InputBlocker inputBlocker = task.getInputBlocker();
            if (inputBlocker != null && inputBlocker.getScope() != Task.BlockingScope.NONE) {
                inputBlocker.unblock();
            }
        }
    }
}
