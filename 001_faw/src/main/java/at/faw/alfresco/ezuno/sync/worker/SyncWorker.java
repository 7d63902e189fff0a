/*
 * A background worker that can be started, stopped and asked whether it is running or busy.
 */
package at.faw.alfresco.ezuno.sync.worker;

public interface SyncWorker {
	public void start();

	public void stop();

	public boolean isStarted();

	public boolean isBusy();
}
