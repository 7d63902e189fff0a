/*
 * Copies an old user profile directory into a new location, then renames the copied files whose
 * names contain the old profile name so they carry the new name. isNecessary decides whether to
 * run by checking the source directory, a marker file and the new profile's properties file, and
 * execute performs the copy, renaming and marking. The manager bean calls isNecessary before
 * execute, and a true result from execute makes it flag a restart.
 */
package at.faw.alfresco.ezuno.application.migration;

import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates a user profile. Copies the old user profile directory to the new location and renames the files containing the old profile name to the
 * new profile name.
 * 
 */
public class ProfileMigration implements Migration {
	private static final Logger logger = LoggerFactory.getLogger(ProfileMigration.class);
	
	private String preMigrationProfilePath;
	private String postMigrationProfilePath;
	private String preMigrationProfileName;
	private String postMigrationProfileName;

	/**
	 * Name of the empty marker file created in the target directory once a migration has
	 * completed; its presence stops later runs.
	 */
	private String migrationMarkerFileName = "migrated";

	public ProfileMigration() {
	}

	@Required
	public void setPreMigrationProfileName(final String preMigrationProfileName) {
		this.preMigrationProfileName = preMigrationProfileName;
	}

	@Required
	public void setPostMigrationProfileName(final String postMigrationProfileName) {
		this.postMigrationProfileName = postMigrationProfileName;
	}

	@Required
	public void setPreMigrationProfilePath(final String preMigrationProfilePath) {
		this.preMigrationProfilePath = preMigrationProfilePath;
	}

	public void setPostMigrationProfilePath(final String postMigrationProfilePath) {
		this.postMigrationProfilePath = postMigrationProfilePath;
	}

	@Override
	public boolean isNecessary() {
		// Any one of these checks returning false skips the migration, so it runs only when a
		// source directory exists and the target holds neither a marker nor the new profile's
		// properties file.
		File sourceDir = new File(this.preMigrationProfilePath);
		if (!sourceDir.exists()) {
			return false;
		}

		if (!sourceDir.isDirectory()) {
			return false;
		}

		File markerFile = this.getMarkerFile();
		if (markerFile.exists()) {
			return false;
		}

		// With a new name of "new", this looks for "new.properties" in the target path, which the
		// renaming step produces from a copied "old.properties".
		File targetDir = new File(this.postMigrationProfilePath, this.postMigrationProfileName + ".properties");
		if (targetDir.exists()) {
			return false;
		}

		return true;
	}

	private File getMarkerFile() {
		return new File(this.postMigrationProfilePath, this.migrationMarkerFileName);
	}

	@Override
	public boolean execute() {
		File sourceDir = new File(this.preMigrationProfilePath);
		File targetDir = new File(this.postMigrationProfilePath);

		try {
			// The whole source tree is copied first; if this fails, nothing is renamed or marked,
			// so isNecessary reports true again on the next startup.
			FileUtils.copyDirectory(sourceDir, targetDir);
		} catch (IOException e) {
			this.logger.error("Error copying user profile, canceling migration...", e);
			return false;
		}

		// A null directory filter means only files directly inside the target directory are
		// visited, not those in subdirectories.
		Iterator<File> iter = FileUtils.iterateFiles(targetDir, TrueFileFilter.TRUE, null);
		while (iter.hasNext()) {
			File file = iter.next();
			String fileName = file.getName();
			if (StringUtils.contains(fileName, this.preMigrationProfileName)) {
				// replaceAll treats the old name as a regular expression and replaces every match
				// in the file name.
				fileName = fileName.replaceAll(this.preMigrationProfileName, this.postMigrationProfileName);
				File dest = new File(file.getParent(), fileName);
				file.renameTo(dest);
			}
		}
		
		// The marker is written last, so a run that fails earlier leaves no marker behind.
		File marker = this.getMarkerFile();
		try {
			marker.createNewFile();
			this.logger.info("Migration {} finished", this.getClass().getSimpleName());
		} catch (IOException e) {
			this.logger.error("Cannot created migration marker file", e);
			return false;
		}

		// Returning true makes the manager set its restart flag, which can lead to a system exit.
		return true;
	}
}
