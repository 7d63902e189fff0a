package at.faw.alfresco.ezuno.sync.worker;

import at.faw.alfresco.ezuno.sync.SyncThreadPool;

import java.util.concurrent.ScheduledFuture;

/**
 * Runs {@link #doWork()} periodically on the shared SyncThreadPool.
 */
public abstract class AbstractSyncWorker implements SyncWorker {
	private boolean busy = false;

	private long initialDelay;
	private long interval;

	private ScheduledFuture<?> timer;

	/**
	 * Initializes a new abstract synchronizer.
	 */
	public AbstractSyncWorker() {
		this(2000, 2000);
	}

	/**
	 * Initializes a new abstract synchronizer.
	 * 
	 * @param initialDelay
	 *            The initial delay in milliseconds.
	 * @param interval
	 *            The interval time in milliseconds.
	 */
	public AbstractSyncWorker(long initialDelay, long interval) {
		setInitialDelay(initialDelay);
		setInterval(interval);
	}

	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void start() {
		// A second start is ignored, so each worker has at most one schedule.
		if (timer == null) {
			timer = SyncThreadPool.getInstance().schedule(new Runnable() {
				public void run() {
					AbstractSyncWorker.this.work();
				}
			}, initialDelay, interval);
		}
	}

	public void stop() {
		if (timer != null) {
			// Cancels with interrupt, so a run in progress may be interrupted. Clearing the timer
			// allows start to schedule again.
			timer.cancel(true);
			timer = null;
		}
	}

	public boolean isStarted() {
		return (timer != null);
	}

	public boolean isBusy() {
		return this.busy;
	}

	private void work() {
		// busy is reset in finally, so an exception from doWork does not leave it set.
		busy = true;
		try {
			doWork();
		} finally {
			busy = false;
		}
	}

	protected abstract void doWork();

}
