/*
 * No-op ProgressMonitor: each method returns the same instance for chaining, and it never reports
 * cancellation. Subclasses can override just the callbacks they need.
 */
package at.faw.alfresco.ezuno.application.actions;

public class ProgressMonitorAdapter implements ProgressMonitor {

	@Override
	public ProgressMonitorAdapter total(long work) {
		return this;
	}

	@Override
	public ProgressMonitorAdapter next(long work) {
		return this;
	}

	@Override
	public ProgressMonitorAdapter message(String message) {
		return this;
	}

	@Override
	public ProgressMonitorAdapter complete() {
		return this;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

}
