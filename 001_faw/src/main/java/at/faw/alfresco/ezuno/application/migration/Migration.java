package at.faw.alfresco.ezuno.application.migration;

/**
 * A migration task, which, if necessary, will be executed during system startup
 * 
 */
public interface Migration {
	/**
	 * Checks whether migration is necessary or not
	 * 
	 * @return true if migration must be performed, false if migration already completed
	 */
	public abstract boolean isNecessary();

	/**
	 * Execute migration.
	 * 
	 * @return true if a restart of the system is necessary
	 */
	public abstract boolean execute();
}
