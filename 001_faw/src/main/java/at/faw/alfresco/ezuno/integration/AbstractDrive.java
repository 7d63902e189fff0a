package at.faw.alfresco.ezuno.integration;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.spring.annotation.Required;

/**
 * Base of the drives, holding the mapping of drive root names to repository folders.
 */
public abstract class AbstractDrive implements Drive {
	private DriveMapping mapping;

	@Required
	public void setMapping(DriveMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public DriveMapping getMapping() {
		return mapping;
	}

	@Override
	public abstract void start();

	@Override
	public abstract void stop();

	@Override
	public abstract boolean isAvailable();

	@Override
	public abstract void show(ObjectPath path);

	@Override
	public abstract ObjectPath link(ObjectPath path);

}
