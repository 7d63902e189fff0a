package at.faw.application;

import java.util.List;

/**
 * Listener for the life cycle of a {@link Task}. All methods are called on the event dispatch
 * thread.
 *
 * @param <T> the result type of the task
 * @param <V> the type of the values the task publishes
 */
public interface TaskListener<T, V> {

    /** The task started its background work. */
    void doInBackground(TaskEvent<Void> event);

    /** The task published values, see {@link Task#process(List)}. */
    void process(TaskEvent<List<V>> event);

    /** The task completed with a result. */
    void succeeded(TaskEvent<T> event);

    /** The background work threw an exception, the event value. */
    void failed(TaskEvent<Throwable> event);

    /** The task was cancelled. */
    void cancelled(TaskEvent<Void> event);

    /** The task was interrupted while its result was retrieved. */
    void interrupted(TaskEvent<InterruptedException> event);

    /** The task is done, after any of succeeded, failed, cancelled or interrupted. */
    void finished(TaskEvent<Void> event);

    /**
     * Empty implementation to override the methods of interest.
     */
    class Adapter<T, V> implements TaskListener<T, V> {

        @Override
        public void doInBackground(TaskEvent<Void> event) {
        }

        @Override
        public void process(TaskEvent<List<V>> event) {
        }

        @Override
        public void succeeded(TaskEvent<T> event) {
        }

        @Override
        public void failed(TaskEvent<Throwable> event) {
        }

        @Override
        public void cancelled(TaskEvent<Void> event) {
        }

        @Override
        public void interrupted(TaskEvent<InterruptedException> event) {
        }

        @Override
        public void finished(TaskEvent<Void> event) {
        }
    }
}
