/*
 * Records one change to a resource and its change type, reading path and modified time from that
 * resource. Changes that lost to this one for the same path hang below it in a chain through
 * overlayed, which SyncImpl builds when it merges changes per path.
 */
package at.faw.alfresco.ezuno.sync;

import at.faw.alfresco.ezuno.common.content.Resource;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.util.Date;

public class Change {
	private Resource resource;
	private ChangeType type;

	/**
	 * Head of the chain of changes this one was laid over; null while nothing is below it.
	 */
	private Change overlayed;

	public Change(Resource resource, ChangeType type) {
		this.resource = resource;
		this.type = type;
	}

	public Resource getResource() {
		return this.resource;
	}

	public ChangeType getType() {
		return this.type;
	}

	public ObjectPath getPath() {
		return getResource().getPath();
	}

	public Date getModified() {
		return getResource().getModified();
	}

	public void setOverlayed(Change overlayed) {
		// push the current chain below the new overlayed change
		if (this.overlayed != null) {
			overlayed.setOverlayed(this.overlayed);
		}
		this.overlayed = overlayed;
	}

	public Change getOverlayed() {
		return this.overlayed;
	}
}
