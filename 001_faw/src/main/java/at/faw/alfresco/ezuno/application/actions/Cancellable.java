/*
 * Cancellation query; NOT_CANCELLED is a shared instance that always answers false.
 */
package at.faw.alfresco.ezuno.application.actions;

public interface Cancellable {
	
	Cancellable NOT_CANCELLED = new Cancellable() {
		
		@Override
		public boolean isCancelled() {
			return false;
		}
	};
	
	boolean isCancelled();
}
