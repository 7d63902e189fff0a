package at.faw.application;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background task of an {@link Application}, run by a {@link TaskService}.
 * <p>
 * {@link #doInBackground()} runs on a worker thread; then, on the event dispatch thread, exactly
 * one of {@link #succeeded(Object)}, {@link #failed(Throwable)}, {@link #cancelled()} or
 * {@link #interrupted(InterruptedException)} is called, followed by {@link #finished()}, and the
 * {@link TaskListener}s are told the same. Bound properties (events on the event dispatch thread):
 * "title", "description", "message", "progress", "userCanCancel", "userCanUnblock", and
 * "started" and "done" when the task starts and ends.
 * <p>
 * The initial title, description and message are read from the keys "title", "description" and
 * "message" of the task's resource map (the task class up to {@code Task}).
 *
 * @param <T> the result type
 * @param <V> the type of the values published while running
 */
public abstract class Task<T, V> extends SwingWorker<T, V> {

    private static final Logger logger = LoggerFactory.getLogger(Task.class);

    /**
     * The input blocked while a task runs.
     */
    public enum BlockingScope {
        /** Nothing is blocked. */
        NONE,
        /** The action that started the task is disabled. */
        ACTION,
        /** The component of the task is disabled. */
        COMPONENT,
        /** The window of the task is blocked. */
        WINDOW,
        /** All windows of the application are blocked. */
        APPLICATION
    }

    private final Application application;
    private final ResourceMap resourceMap;
    private final List<TaskListener<T, V>> taskListeners = new CopyOnWriteArrayList<>();
    private String title;
    private String description;
    private String message;
    private boolean userCanCancel = true;
    private boolean userCanUnblock;
    private InputBlocker inputBlocker;
    private TaskService taskService;
    private long startTime = -1L;
    private long doneTime = -1L;

    /**
     * @param application the application the task belongs to
     */
    public Task(Application application) {
        this.application = application;
        this.resourceMap = application.getContext().getResourceMap(getClass(), Task.class);
        this.title = resourceMap.getString("title");
        this.description = resourceMap.getString("description");
        this.message = resourceMap.getString("message");
        addPropertyChangeListener(new StatePCL());
    }

    protected Application getApplication() {
        return application;
    }

    /**
     * @return the resource map of the task class, up to {@code Task}, chained to the
     *         application's map
     */
    public final ResourceMap getResourceMap() {
        return resourceMap;
    }

    public synchronized String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String oldTitle;
        synchronized (this) {
            oldTitle = this.title;
            this.title = title;
        }
        firePropertyChange("title", oldTitle, title);
    }

    public synchronized String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldDescription;
        synchronized (this) {
            oldDescription = this.description;
            this.description = description;
        }
        firePropertyChange("description", oldDescription, description);
    }

    public synchronized String getMessage() {
        return message;
    }

    /**
     * Sets the message that tells the user what the task is doing; may be called from any thread.
     */
    public void setMessage(String message) {
        String oldMessage;
        synchronized (this) {
            oldMessage = this.message;
            this.message = message;
        }
        firePropertyChange("message", oldMessage, message);
    }

    /**
     * Sets the progress as part of a range, e.g. 5 of 0..20 gives 25 percent.
     */
    protected final void setProgress(int value, int min, int max) {
        if (min >= max || value < min || value > max) {
            throw new IllegalArgumentException(String.format("invalid progress %d of %d..%d", value, min, max));
        }
        setProgress(Math.round((value - min) * 100f / (max - min)));
    }

    /**
     * Sets the progress as a fraction from 0.0 to 1.0.
     */
    protected final void setProgress(float percentage) {
        if (percentage < 0f || percentage > 1f) {
            throw new IllegalArgumentException("invalid progress " + percentage);
        }
        setProgress(Math.round(percentage * 100f));
    }

    public synchronized boolean getUserCanCancel() {
        return userCanCancel;
    }

    public void setUserCanCancel(boolean userCanCancel) {
        boolean oldValue;
        synchronized (this) {
            oldValue = this.userCanCancel;
            this.userCanCancel = userCanCancel;
        }
        firePropertyChange("userCanCancel", oldValue, userCanCancel);
    }

    /**
     * @return true, if the user may release the blocked input while the task goes on
     */
    public synchronized boolean getUserCanUnblock() {
        return userCanUnblock;
    }

    public void setUserCanUnblock(boolean userCanUnblock) {
        boolean oldValue;
        synchronized (this) {
            oldValue = this.userCanUnblock;
            this.userCanUnblock = userCanUnblock;
        }
        firePropertyChange("userCanUnblock", oldValue, userCanUnblock);
    }

    public synchronized InputBlocker getInputBlocker() {
        return inputBlocker;
    }

    /**
     * Sets the input blocker that the task service applies while the task runs.
     */
    public void setInputBlocker(InputBlocker inputBlocker) {
        InputBlocker oldInputBlocker;
        synchronized (this) {
            oldInputBlocker = this.inputBlocker;
            this.inputBlocker = inputBlocker;
        }
        firePropertyChange("inputBlocker", oldInputBlocker, inputBlocker);
    }

    public synchronized TaskService getTaskService() {
        return taskService;
    }

    synchronized void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    public final boolean isPending() {
        return getState() == StateValue.PENDING;
    }

    public final boolean isStarted() {
        return getState() == StateValue.STARTED;
    }

    /**
     * @return the time the task has run so far, or ran if done; 0 if not started
     */
    public synchronized long getExecutionDuration(TimeUnit unit) {
        long duration;
        if (startTime == -1L) {
            duration = 0L;
        } else if (doneTime == -1L) {
            duration = System.currentTimeMillis() - startTime;
        } else {
            duration = doneTime - startTime;
        }
        return unit.convert(Math.max(0L, duration), TimeUnit.MILLISECONDS);
    }

    public void addTaskListener(TaskListener<T, V> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener");
        }
        taskListeners.add(listener);
    }

    /**
     * Tells the listeners of published values; subclasses that override this call super.
     */
    @Override
    protected void process(List<V> values) {
        TaskEvent<List<V>> event = new TaskEvent<>(this, values);
        for (TaskListener<T, V> listener : taskListeners) {
            listener.process(event);
        }
    }

    /**
     * Calls the completion method that fits the outcome, then {@link #finished()}.
     */
    @Override
    protected final void done() {
        try {
            if (isCancelled()) {
                cancelled();
            } else {
                try {
                    succeeded(get());
                } catch (InterruptedException e) {
                    interrupted(e);
                } catch (ExecutionException e) {
                    failed(e.getCause());
                }
            }
        } finally {
            finished();
        }
    }

    /**
     * Called on the event dispatch thread with the result of {@link #doInBackground()}.
     */
    protected void succeeded(T result) {
    }

    /**
     * Called on the event dispatch thread when {@link #doInBackground()} threw; logs the cause.
     */
    protected void failed(Throwable cause) {
        logger.error(String.format("%s failed", this), cause);
    }

    /**
     * Called on the event dispatch thread when the task was cancelled.
     */
    protected void cancelled() {
    }

    /**
     * Called on the event dispatch thread when waiting for the result was interrupted.
     */
    protected void interrupted(InterruptedException e) {
    }

    /**
     * Called on the event dispatch thread after any of the completion methods.
     */
    protected void finished() {
    }

    private void fireCompletionListeners() {
        if (isCancelled()) {
            TaskEvent<Void> event = new TaskEvent<>(this, null);
            for (TaskListener<T, V> listener : taskListeners) {
                listener.cancelled(event);
            }
        } else {
            try {
                TaskEvent<T> event = new TaskEvent<>(this, get());
                for (TaskListener<T, V> listener : taskListeners) {
                    listener.succeeded(event);
                }
            } catch (InterruptedException e) {
                TaskEvent<InterruptedException> event = new TaskEvent<>(this, e);
                for (TaskListener<T, V> listener : taskListeners) {
                    listener.interrupted(event);
                }
            } catch (ExecutionException e) {
                TaskEvent<Throwable> event = new TaskEvent<>(this, e.getCause());
                for (TaskListener<T, V> listener : taskListeners) {
                    listener.failed(event);
                }
            }
        }
        TaskEvent<Void> event = new TaskEvent<>(this, null);
        for (TaskListener<T, V> listener : taskListeners) {
            listener.finished(event);
        }
    }

    /**
     * Turns the worker's "state" changes into "started" and "done" and tells the listeners.
     */
    private class StatePCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (!"state".equals(event.getPropertyName())) {
                return;
            }
            StateValue state = (StateValue) event.getNewValue();
            if (state == StateValue.STARTED) {
                synchronized (Task.this) {
                    startTime = System.currentTimeMillis();
                }
                firePropertyChange("started", false, true);
                TaskEvent<Void> taskEvent = new TaskEvent<>(Task.this, null);
                for (TaskListener<T, V> listener : taskListeners) {
                    listener.doInBackground(taskEvent);
                }
            } else if (state == StateValue.DONE) {
                synchronized (Task.this) {
                    doneTime = System.currentTimeMillis();
                }
                removePropertyChangeListener(this);
                firePropertyChange("done", false, true);
                fireCompletionListeners();
            }
        }
    }

    /**
     * Blocks input while a task runs; the task service calls {@link #block()} when it executes
     * the task and {@link #unblock()} when the task is done, both on the event dispatch thread.
     */
    public abstract static class InputBlocker {

        private final Task<?, ?> task;
        private final BlockingScope scope;
        private final Object target;

        /**
         * @param task the task
         * @param scope the scope to block, NONE if null
         * @param target the component, window or action to block, as the scope needs
         */
        public InputBlocker(Task<?, ?> task, BlockingScope scope, Object target) {
            if (task == null) {
                throw new IllegalArgumentException("null task");
            }
            this.task = task;
            this.scope = scope == null ? BlockingScope.NONE : scope;
            this.target = target;
        }

        public final Task<?, ?> getTask() {
            return task;
        }

        public final BlockingScope getScope() {
            return scope;
        }

        public final Object getTarget() {
            return target;
        }

        protected abstract void block();

        protected abstract void unblock();
    }
}
