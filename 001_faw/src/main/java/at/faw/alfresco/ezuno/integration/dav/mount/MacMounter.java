/*
 * Mounts a WebDAV URL onto a local directory on macOS by running external commands, and maps
 * object paths to local files under that directory. mount first creates the directory and then
 * runs mount_webdav, checking its exit code. unmount runs diskutil, and resolve puts the volume in
 * front of the given path. Failures are logged, never thrown.
 */
package at.faw.alfresco.ezuno.integration.dav.mount;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacMounter implements Mounter {
	private static final Logger logger = LoggerFactory.getLogger(MacMounter.class);
	private String volume;
	private String url;

	public MacMounter(String url, String volume) {
		setUrl(url);
		setVolume(volume);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getVolume() {
		return volume;
	}

	@Override
	public void mount() {
		try {
			Runtime runtime = Runtime.getRuntime();
			// The mkdir exit code is ignored, so a directory that already exists does not stop the
			// mount attempt.
			runtime.exec(new String[] { "mkdir", getVolume() }).waitFor();
			// waitFor blocks until mount_webdav ends; only a non-zero exit code counts as failure.
			if (runtime.exec(new String[] { "mount_webdav", getUrl(), getVolume() }).waitFor() != 0) {
				logger.error("Error mounting url " + getUrl() + " as volume " + getVolume());
				return;
			}
			logger.info("Mounted url {} as volume {}", getUrl(), getVolume());
		} catch (IOException e) {
			logger.error("Error mounting url " + getUrl() + " as volume " + getVolume(), e);
		} catch (InterruptedException e) {
			// waitFor clears the interrupt flag when it throws, so it is set again here for
			// callers to see.
			Thread.currentThread().interrupt();
			logger.error("Error mounting url " + getUrl() + " as volume " + getVolume(), e);
		}
	}

	@Override
	public void unmount() {

		try {
			Runtime runtime = Runtime.getRuntime();

			// The command is started without waiting for it, and its exit code is not checked
			// before the info line is logged.
			runtime.exec(new String[] { "diskutil", "unmount", getVolume() });
			logger.info("Unmounted volume {}", getVolume());
		} catch (IOException e) {
			logger.error("Error unmounting volume " + getVolume(), e);
		}
	}

	@Override
	public File resolve(ObjectPath path) {
		// The volume forms the leading part of the result, and the given object path is appended
		// after it.
		ObjectPath resolved = new ObjectPath(getVolume());
		resolved.append(path);
		return new File(resolved.toPathString());
	}

}
