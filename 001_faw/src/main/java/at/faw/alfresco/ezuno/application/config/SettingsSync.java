/*
 * Pulls configuration updates from a remote properties file or from license data and merges them
 * into the local per-profile settings. A sync or license event, or a direct checkForUpdate call,
 * leads to mergeSettings: the remote file is fetched asynchronously through a LoadDocumentTask,
 * while license properties are merged at once. Changes are applied profile by profile, gated by
 * timestamps and validation. After that the settings are saved and the user is offered a restart
 * dialog, which becomes mandatory when a changed profile requests it.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.config.value.Value;
import at.faw.alfresco.ezuno.application.config.value.ValueStatus;
import at.faw.alfresco.ezuno.application.events.LicenseEvent;
import at.faw.alfresco.ezuno.application.license.LicenseInfo;
import at.faw.alfresco.ezuno.application.license.LicenseServiceImpl;
import at.faw.alfresco.ezuno.application.tasks.LoadDocumentTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ResourceMap;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class SettingsSync implements ApplicationListener<ApplicationEvent> {

	private static final Logger logger = LoggerFactory.getLogger(SettingsSync.class);

	private static final String ACTION_RESTART_NOW = "restartNow";
	private static final String ACTION_RESTART_LATER = "restartLater";

	private Settings settings;
	private RemoteService remoteService;
	/**
	 * Reentrancy guard for notifyUser, read and written only inside that synchronized method, so
	 * at most one update dialog is open at a time.
	 */
	private boolean notifying;

	@Required
	public void setSettings(final Settings settings) {
		this.settings = settings;
	}

	@Required
	public void setRemoteService(final RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected boolean isOffline() {
		return remoteService.isOffline();
	}

	/**
	 * Does nothing while the remote service reports offline.
	 */
	public void checkForUpdate() {
		if (!isOffline()) {
			loadRemoteSettings();
		}
	}

	/**
	 * Only the lookup of the document runs synchronously here. Reading and merging the downloaded
	 * file happen later, inside the task, so the catch blocks below cover lookup failures only.
	 */
	protected void loadRemoteSettings() {
		final ObjectPath path = settings.getSetting("setting.config.file").getValue(ObjectPath.class);
		if (path == null) {
			logger.warn("The remote configuration file path is not null");
			return;
		}
		// @formatter:off
		try {
			// A missing file, denied access or failed authentication is logged at debug level
			// only. Any other failure, including a path that does not resolve to a document, is
			// logged as an error.
			final DocumentReference ref = (DocumentReference) remoteService.getElementAtPath(path);
			final LoadDocumentTask task = new LoadDocumentTask(remoteService, ref) {
				@Override
				protected void handleFile(final File file) {
					// A null file means nothing was downloaded, so no merge happens.
					if (file != null) {
						final Properties remoteProps = SettingsSync.this.readProperties(file);
						SettingsSync.this.mergeSettings(remoteProps);
					}
				}
			};
			getApplication().getContext().getTaskService().execute(task);
		} catch (final CmisObjectNotFoundException e) {
			logger.debug("Remote config file not found at " + path);
		} catch (final CmisPermissionDeniedException e) {
			logger.debug("Permission denied for remote config file at " + path);
		} catch (final CmisUnauthorizedException e) {
			logger.debug("Unauthorized for remote config file at " + path);
		} catch (final Throwable e) {
			logger.error("Error loading config file at " + path, e);
		}
		// @formatter:on
	}

	/**
	 * Skips null or invalid licenses, and does not merge when the license yields no properties.
	 */
	protected void loadLicenseSettings(final LicenseInfo info) {
		if (info == null || !info.isValid()) {
			return;
		}
		final Properties properties = LicenseServiceImpl.getLicenseSettings(info);
		if (!properties.isEmpty()) {
			mergeSettings(properties);
		}
	}

	/**
	 * The count includes profile-list changes, but a forced restart comes only from a profile
	 * whose settings changed and whose "setting.config.restart" value is true. Settings are saved
	 * and the user is notified only when at least one change was counted.
	 */
	protected void mergeSettings(final Properties properties) {
		int merged = 0;
		boolean forceRestart = false;
		merged += mergeProfiles(properties);
		for (final String profile : settings.getProfiles()) {
			final int changes = mergeSettings(properties, profile);
			if (changes > 0) {
				merged += changes;
				if (settings.getSetting("setting.config.restart").getValue(profile, Boolean.class)) {
					forceRestart = true;
				}
			}
		}
		if (merged > 0) {
			settings.save();
			logger.info("Merged {} settings, " + (forceRestart ? "forcing user to restart" : "asking user how to proceed"), merged);
			notifyUser(forceRestart, merged);
		}
	}

	/**
	 * Returns 0, 1 or 2: one for a changed profile list and one for a changed active profile. For
	 * example, "profile.available=a,b;c" splits on both comma and semicolon into [a, b, c]; a
	 * missing or empty list is ignored.
	 */
	protected int mergeProfiles(final Properties properties) {
		int merged = 0;
		final String[] profiles = StringUtils.split(properties.getProperty("profile.available"), ",;");
		if (!ArrayUtils.isEmpty(profiles)) {
			if (settings.setProfiles(Arrays.asList(profiles))) {
				merged++;
			}
		}
		final String profile = properties.getProperty("profile.active");
		if (profile != null) {
			if (settings.setProfile(profile)) {
				merged++;
			}
		}
		return merged;
	}

	/**
	 * Merges one profile only if its remote "setting.config.time" is present, lies strictly in the
	 * past and is newer than the local stamp. For example, with a remote stamp of yesterday and a
	 * local stamp of last week, the merge runs; with a remote stamp of tomorrow, it is deferred.
	 */
	protected int mergeSettings(final Properties properties, final String profile) {
		// A temporary DATE setting is used only to parse the remote timestamp text into a Date.
		Setting setting = new Setting(SettingType.DATE, "setting.config.time");
		String property = ProfileSupport.getPropertyKey(profile, setting);
		setting.setValue(properties.getProperty(property));
		final Date remoteStamp = setting.getValue(Date.class);
		if (remoteStamp == null) {
			logger.debug("No remote config time stamp found for profile \"{}\", skipping merge settings", profile);
			return 0;
		}
		if (remoteStamp.compareTo(new Date()) >= 0) {
			logger.debug("Remote config will be applied not before \"{}\"  for profile \"{}\", skipping merge settings", remoteStamp, profile);
			return 0;
		}
		setting = settings.getSetting("setting.config.time");
		property = ProfileSupport.getPropertyKey(profile, setting);
		final Date localStamp = setting.getValues().getOrCreateProfileValue(profile).getValue(Date.class);
		if (localStamp != null && localStamp.compareTo(remoteStamp) >= 0) {
			logger.debug("The local config file for profile \"{}\" is up to date, skipping merge settings", profile);
			return 0;
		}
		int merged = 0;
		// Only local settings with a matching profile key in the remote file are touched. Remote
		// keys unknown locally are ignored.
		for (final Setting localSetting : settings.getSettings()) {
			property = ProfileSupport.getPropertyKey(profile, localSetting);
			if (properties.containsKey(property)) {
				// Found setting
				final Value value = localSetting.getValues().getOrCreateProfileValue(profile);
				final String localValue = value.getValue();
				// Blank remote values become null, so an empty remote entry clears the local value
				// if validation accepts null.
				final String remoteValue = StringUtils.trimToNull(properties.getProperty(property));
				logger.debug("Found setting \"{}\" local value \"{}\" with remote value \"{}\" for profile \"{}\"", property, forLog(property, localValue), forLog(property, remoteValue), profile);
				final ValidationResult result = localSetting.isValid(remoteValue);
				if (result.isValid()) {
					if (ObjectUtils.notEqual(remoteValue, localValue)) {
						// Marked PERSISTENT so the following save writes the new value.
						value.setValue(remoteValue);
						value.setStatus(ValueStatus.PERSISTENT);
						merged++;
						logger.info("Updating setting \"{}\" local value \"{}\" with remote value \"{}\" for profile \"{}\"", property, forLog(property, localValue), forLog(property, remoteValue), profile);
					}
				} else {
					// A value that fails validation is skipped and logged, while the rest of the
					// profile still merges.
					logger.info("Could not update setting \"{}\" local value \"{}\" with remote value \"{}\" for profile \"{}\" cause the validation failed with: {}", property, forLog(property, localValue), forLog(property, remoteValue), profile, result.getMessage());
				}
			}
		}
		return merged;
	}

	/**
	 * Any key containing "password" in any letter case is logged as six asterisks instead of its
	 * value.
	 */
	protected String forLog(final String key, final String value) {
		if (StringUtils.containsIgnoreCase(key, "password")) {
			return StringUtils.repeat("*", 6);
		}
		return value;
	}

	/**
	 * A second call made while a dialog is still open returns at once and drops that notification.
	 * Errors from the dialog are logged, not rethrown, and the flag is always reset.
	 */
	protected synchronized void notifyUser(final boolean forceRestart, final int merged) {
		if (notifying) {
			return;
		}
		notifying = true;
		try {
			doNotifyUser(forceRestart, merged);
		} catch (final Throwable e) {
			logger.error("Error notifiying user on configuration update", e);
		} finally {
			notifying = false;
		}
	}

	/**
	 * When a restart is forced, only the restart-now button is offered.
	 */
	protected void doNotifyUser(final boolean forceRestart, final int merged) {
		final ResourceMap resourceMap = getResourceMap();
		final String title = resourceMap.getString("remoteConfigUpdateDialog.title");
		final String message = resourceMap.getString("remoteConfigUpdateDialog.message");
		final ComponentFactory factory = ComponentFactory.getInstance();
		final List<JButton> options = new ArrayList<JButton>();
		// Add restart now
		String key = ACTION_RESTART_NOW;
		String text = resourceMap.getString(key + ".Action.text");
		String desc = resourceMap.getString(key + ".Action.shortDescription");
		Icon icon = resourceMap.getIcon(key + ".Action.icon");
		JButton button = factory.createButton(text, icon);
		button.setToolTipText(desc);
		button.setName(key);
		options.add(button);
		// Add restart later
		if (!forceRestart) {
			key = ACTION_RESTART_LATER;
			text = resourceMap.getString(key + ".Action.text");
			desc = resourceMap.getString(key + ".Action.shortDescription");
			icon = resourceMap.getIcon(key + ".Action.icon");
			button = factory.createButton(text, icon);
			button.setToolTipText(desc);
			button.setName(key);
			options.add(button);
		}
		// Create dialog
		final JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options.toArray());
		final JDialog dialog = optionPane.createDialog(BaseApplication.getInstance().getActiveWindow().getControl(), title);
		// Add action listener to buttons
		for (final JButton option : options) {
			option.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dialog.setVisible(false);
					optionPane.setValue(option.getName());
				}
			});
		}
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.pack();
		// Blocks until the dialog is hidden, because the dialog is application-modal.
		dialog.setVisible(true);
		dialog.dispose();
		// Launch action
		final Object value = optionPane.getValue();
		// A forced restart happens even if the user closes the dialog without choosing a button.
		if (ACTION_RESTART_NOW.equals(value) || forceRestart) {
			getApplication().restart();
		}
	}

	protected ResourceMap getResourceMap() {
		return getApplication().getResourceMap(this);
	}

	protected BaseApplication getApplication() {
		return BaseApplication.getInstance();
	}

	/**
	 * Returns an empty Properties for a null file or a read error, which mergeSettings then treats
	 * as having nothing to merge.
	 */
	protected Properties readProperties(final File file) {
		final Properties props = new Properties();
		if (file != null) {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				props.load(is);
			} catch (final Exception e) {
				logger.error("Error loading properties from file", e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return props;
	}

	@Override
	public void onApplicationEvent(final ApplicationEvent event) {
		// Check event
		if (event == null) {
			return;
		}
		// Handle license event
		if (event instanceof LicenseEvent) {
			// License settings are applied only while online; the event is consumed either way.
			if (remoteService.isOnline()) {
				final LicenseEvent le = (LicenseEvent) event;
				final LicenseInfo info = le.getInfo();
				loadLicenseSettings(info);
			}
			return;
		}
		// Handle settings sync event
		if (event instanceof SettingsSyncEvent) {
			if (((SettingsSyncEvent) event).isCheckForUpdate()) {
				checkForUpdate();
			}
			return;
		}
	}

}
