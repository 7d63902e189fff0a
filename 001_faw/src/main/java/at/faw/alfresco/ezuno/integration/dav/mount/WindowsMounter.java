/*
 * Maps a WebDAV URL to a Windows drive letter with "net use", then labels the drive by running a
 * generated VBScript through cscript. mount waits up to five seconds for each command and copies
 * their output into the INFO log. unmount deletes the mapping without waiting. resolve builds a
 * local file by putting the drive in front of the object path. Errors are logged, never thrown.
 */
package at.faw.alfresco.ezuno.integration.dav.mount;

import at.faw.alfresco.ezuno.common.support.IOSupport;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.alfresco.ezuno.common.support.LoggingOutputStream;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsMounter implements Mounter {
	private static final Logger logger = LoggerFactory.getLogger(WindowsMounter.class);
	private String drive;
	private String label;
	private String url;
	/**
	 * Passed to net use as /persistent:yes or /persistent:no; the constructor sets it to true.
	 */
	private boolean persistent;

	public WindowsMounter(String url, String drive, String label) {
		setUrl(url);
		setDrive(drive);
		setLabel(label);
		setPersistent(true);
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setDrive(String drive) {
		this.drive = drive;
	}

	public String getDrive() {
		return drive;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public void mount() {
		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(new String[] { "net", "use", getDrive(), getUrl(), isPersistent() ? "/persistent:yes" : "/persistent:no" });
			LoggingOutputStream out = new LoggingOutputStream(logger, LogLevel.INFO);
			// Waits at most 5000 ms while copying the process's stdout and stderr into the log;
			// false means the process had not ended in time.
			boolean finished = IOSupport.waitForProcess(p, out, out, 5000);
			// -1 marks a timeout, so only a finished process with exit code 0 moves on to the
			// labelling step.
			int exitValue = finished ? p.exitValue() : -1;
			if (finished && exitValue == 0) {
				File script = getRenameScript();
				p = runtime.exec(new String[] { "cscript", script.getAbsolutePath(), getDrive(), getLabel() });
				finished = IOSupport.waitForProcess(p, out, out, 5000);
				// delete() is only tried once the script has finished; if it has not finished, or
				// the delete fails, the file is marked for removal at JVM exit instead.
				if (!finished || !script.delete()) {
					script.deleteOnExit();
				}
				// The label step's exit code is read but not checked, and the success line is
				// logged either way.
				exitValue = p.exitValue();
				logger.info("Mounted url {} as drive {} with label {}", getUrl(), getDrive(), getLabel());
			} else {
				logger.error("Failed to mount url {} as drive {}", getUrl(), getDrive());
			}
		} catch (Exception e) {
			logger.error("Error mounting url " + getUrl() + " as drive " + getDrive(), e);
		}
	}

	/**
	 * Writes a two-line VBScript to a new temp file. The script takes the drive from its first
	 * argument and sets that shell folder's name to its second argument. The caller owns the file
	 * and must delete it.
	 */
	protected File getRenameScript() throws IOException {
		StringBuilder data = new StringBuilder();
		data.append("Set oShell = CreateObject(\"Shell.Application\")\n");
		data.append("oShell.NameSpace(WScript.Arguments.Item(0)).Self.Name = WScript.Arguments.Item(1)");

		File file = File.createTempFile("rename", ".vbs");
		FileUtils.writeStringToFile(file, data.toString(), Charset.defaultCharset());
		return file;
	}

	@Override
	public void unmount() {

		try {
			Runtime runtime = Runtime.getRuntime();
			// Started without waiting; the exit code is not checked before the info line is
			// logged.
			runtime.exec(new String[] { "net", "use", getDrive(), "/delete", "/yes" });
			logger.info("Unmounted drive {}", getDrive());
		} catch (IOException e) {
			logger.error("Error unmounting drive " + getDrive(), e);
		}
	}

	@Override
	public File resolve(ObjectPath path) {
		// The drive forms the leading part of the result, and the object path is appended after
		// it.
		ObjectPath resolved = new ObjectPath(getDrive());
		resolved.append(path);
		return new File(resolved.toPathString());
	}

}
