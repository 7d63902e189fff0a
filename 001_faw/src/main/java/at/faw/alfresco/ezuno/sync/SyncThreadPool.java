package at.faw.alfresco.ezuno.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The class SyncThreadPool holds a thread pool for the
 * execution of background tasks used by sync providers, sync adaptations or
 * synchronizations.
 */
public class SyncThreadPool {
    /**
     * Created lazily; getInstance is synchronized so only one instance and one pair of executors
     * exist.
     */
    private static SyncThreadPool threadPool = null;

    /**
     * Returns the singleton instance of SyncThreadPool. If not yet exist
     * a SyncThreadPool object will be created.
     *
     * @return The singleton instance of SyncThreadPool.
     */
    public static synchronized SyncThreadPool getInstance() {
        if (threadPool == null) {
            threadPool = new SyncThreadPool();
        }
        return threadPool;
    }

    private ExecutorService executor = null;
    private ScheduledExecutorService scheduledExecutor = null;

    /**
     * Initializes a new SyncThreadPool instance.
     * The SyncThreadPool will create a cached thread pool for the execution
     * of background tasks.
     */
    private SyncThreadPool() {
        // The cached pool grows on demand for one-off tasks. The scheduled pool has three threads
        // shared by every periodic and delayed task, so a slow task can hold back the others.
        executor = Executors.newCachedThreadPool();
        scheduledExecutor = Executors.newScheduledThreadPool(3);
    }

    /**
     * Executes a runnable thread at some time in the future.
     *
     * @param runnable The runnable thread.
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Executes a runnable task at periodic time intervalls.
     * <br/><br/>Note that you need to cancel the returned ScheduledFuture as soon
     * as your timed task isn't living any longer.
     *
     * @param runnable The runnable task.
     * @param initialDelay The initial delay.
     * @param period The period time.
     *
     * @return A <i>reference</i> to the scheduled task.
     */
    public ScheduledFuture<?> schedule(Runnable runnable, long initialDelay,
            long period) {
        // Fixed rate: if a run takes longer than the period, the next run starts late and never
        // concurrently. An exception thrown from the runnable cancels all further runs. Times are
        // in milliseconds.
        return scheduledExecutor.scheduleAtFixedRate(runnable, initialDelay,
                period, TimeUnit.MILLISECONDS);
    }

    /**
     * Executes a runnable task once at a time in the future.
     *
     * @param runnable The runnable task.
     * @param delay The delay.
     *
     * @return A <i>reference</i> to the scheduled task.
     */
    public ScheduledFuture<?> schedule(Runnable runnable, long delay) {
        // The delay is in milliseconds.
        return scheduledExecutor.schedule(runnable, delay,
                TimeUnit.MILLISECONDS);
    }

}
