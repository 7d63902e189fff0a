package at.faw.alfresco.ezuno.integration;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

/**
 * A local drive serving repository folders to the desktop. The folders shown in the drive root
 * are held in its {@link DriveMapping}.
 */
public interface Drive {

	public DriveMapping getMapping();

	/**
	 * @return true while the drive is started and serving
	 */
	public boolean isAvailable();

	public void start();

	public void stop();

	/**
	 * Shows the element at the repository path in the local drive.
	 */
	public void show(ObjectPath path);

	/**
	 * @return the path of the repository path inside the drive, or null if no mapped folder holds it
	 */
	public ObjectPath link(ObjectPath path);

}
