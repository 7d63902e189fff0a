package at.faw.alfresco.ezuno.integration;

import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the local drives of the client. start and stop run all of them; getDrive names the one the
 * explorer mounts folders into.
 */
public class DriveRegistry {
	private static final Logger logger = LoggerFactory.getLogger(DriveRegistry.class);
	private List<Drive> drives = new ArrayList<>();

	@Required
	public void setDrives(List<Drive> drives) {
		this.drives = drives;
	}

	public List<Drive> getDrives() {
		return drives;
	}

	/**
	 * @return the first available drive, else the first drive, else null
	 */
	public Drive getDrive() {
		for (Drive drive : getDrives()) {
			if (drive.isAvailable()) {
				return drive;
			}
		}
		return getDrives().isEmpty() ? null : getDrives().get(0);
	}

	/**
	 * Starts every drive. A drive failing to start is logged and does not keep the others from
	 * starting.
	 */
	public void start() {
		for (Drive drive : getDrives()) {
			try {
				drive.start();
			} catch (Exception e) {
				logger.error("Error starting drive " + drive, e);
			}
		}
	}

	public void stop() {
		for (Drive drive : getDrives()) {
			try {
				drive.stop();
			} catch (Exception e) {
				logger.error("Error stopping drive " + drive, e);
			}
		}
	}

}
