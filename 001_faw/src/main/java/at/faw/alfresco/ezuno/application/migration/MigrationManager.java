package at.faw.alfresco.ezuno.application.migration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Initializes the migration mechanism. Migrations are executed in the defined (bean definition) order.
 * 
 * 
 */
public class MigrationManager implements InitializingBean {
	private static final Logger logger = LoggerFactory.getLogger(MigrationManager.class);
	
	private List<Migration> migrations = new ArrayList<Migration>();
	/** Indicates whether a restart of the system is necessary */
	private boolean restartRequired = false;
	/** Indicates whether the system is shut down when a restart is required */
	private boolean shutdownOnRestart = true;

	public void setMigrations(List<Migration> migrations) {
		this.migrations = migrations;
	}

	/**
	 * Runs each migration whose isNecessary returns true, in list order; a null list runs none. An
	 * exception from a migration is not caught, so it aborts bean initialization.
	 */
	public void executeMigration() {
		if (migrations != null) {
			for (Migration migration : migrations) {
				if (migration.isNecessary()) {
					if (migration.execute()) {
						restartRequired = true;
					}
				}
			}
		}
		
		// The JVM exits with status 0 only after every migration has run, so later migrations
		// still execute after an earlier one asked for a restart.
		if (restartRequired && shutdownOnRestart) {
			logger.info("Shutting down system after successfull migration");
			System.exit(0);
		}
	}	

	@Override
	public void afterPropertiesSet() throws Exception {
		executeMigration();
	}

	/**
	 * Indicates whether a restart of the system is necessary.
	 * 
	 * @return true if restart of the system is necessary
	 */
	public boolean isRestartRequired() {
		return restartRequired;
	}
}
