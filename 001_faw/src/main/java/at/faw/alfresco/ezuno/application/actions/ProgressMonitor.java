/*
 * Chainable progress sink for a message, total work, incremental work and completion, plus
 * cancellation; NO_PROGRESS ignores every call.
 */
package at.faw.alfresco.ezuno.application.actions;

public interface ProgressMonitor extends Cancellable  {
	
	ProgressMonitor NO_PROGRESS = new ProgressMonitorAdapter();
    
	ProgressMonitor message(String message);
	
	ProgressMonitor total(long work);
	
	ProgressMonitor next(long work);
	
	ProgressMonitor complete();
	
	boolean isCancelled();
	
}
