/*
 * Spring application event whose flag tells SettingsSync whether to check the remote configuration
 * for updates.
 */
package at.faw.alfresco.ezuno.application.config;

import org.springframework.context.ApplicationEvent;

public class SettingsSyncEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;
	/**
	 * When false, SettingsSync ignores the event.
	 */
	private boolean checkForUpdate;

	public SettingsSyncEvent(final Object source, final boolean checkForUpdate) {
		super(source);
		setCheckForUpdate(checkForUpdate);
	}

	public void setCheckForUpdate(final boolean checkForUpdate) {
		this.checkForUpdate = checkForUpdate;
	}

	public boolean isCheckForUpdate() {
		return checkForUpdate;
	}

}
