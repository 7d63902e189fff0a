/*
 * A Runnable that cleans a FileContainer, or a named child container of it, by passing clean a
 * cut-off of the current time minus the retention time. The container must be set before run,
 * because run uses it without a null check.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.Date;

public class FileContainerCleaner implements Runnable {

	private FileContainer container;
	/**
	 * The retention time is in milliseconds. At the default of zero, the cut-off is the moment run
	 * is called.
	 */
	private long retentionTime;
	private String childContainerName;

	public void setChildContainerName(String childContainerName) {
		this.childContainerName = childContainerName;
	}

	public String getChildContainerName() {
		return childContainerName;
	}

	public void setRetentionTime(long retentionTime) {
		this.retentionTime = retentionTime;
	}

	public long getRetentionTime() {
		return retentionTime;
	}

	@Required
	public void setContainer(FileContainer container) {
		this.container = container;
	}

	public FileContainer getContainer() {
		return container;
	}

	protected FileContainer doGetContainer() {
		String child = getChildContainerName();
		// With no child name set, the configured container itself is cleaned.
		if (child != null) {
			return container.getChildFileContainer(child);
		}
		return container;
	}

	@Override
	public void run() {
		Date time = new Date(System.currentTimeMillis() - getRetentionTime());
		doGetContainer().clean(time);
	}
}
