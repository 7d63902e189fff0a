/*
 * Checks whether the configured CMIS URL for a profile is online. If it is not, it probes known
 * Alfresco CMIS paths for the configured binding type under the repository URL and stores the
 * first one that answers as the profile's new CMIS URL. Settings must be injected before use, and
 * discover() with no argument works on the Settings' current profile. Any exception during
 * discovery becomes an error ValidationResult carrying its message. If no candidate answers, the
 * result is still ok and the setting is left unchanged.
 */
package at.faw.alfresco.ezuno.application.config.discover;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.common.io.ConnectionValidator;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoSettingDiscoverer implements SettingDiscoverer {

	private static final Logger logger = LoggerFactory.getLogger(AlfrescoSettingDiscoverer.class);
	private RemoteService remoteService;
	private Settings settings;

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	protected Settings getSettings() {
		return settings;
	}

	protected Setting getSetting(String key) {
		return getSettings().getSetting(key);
	}

	@Override
	public ValidationResult discover() {
		return discover(getSettings().getProfile());
	}

	@Override
	public ValidationResult discover(String profile) {
		try {
			return doDiscover(profile);
		} catch (Exception ex) {
			// Covers failures such as a malformed URL; the message may be null.
			return ValidationResultImpl.error(ex.getMessage());
		}
	}

	protected ValidationResult doDiscover(String profile) throws Exception {
		// All values are read for the profile passed in, not for the Settings' current profile.
		String repoUrl = getSetting("setting.repository.url").getValue(profile);
		String cmisUrl = getSetting("setting.repository.cmis.url").getValue(profile);
		// Alternatives are probed only when the existing CMIS URL is reported offline.
		boolean ok = new ConnectionValidator(new URL(cmisUrl)).validate().isOnline();
		if (!ok) {
			// A null binding type makes the switch in getBindingUrls throw NullPointerException,
			// which discover turns into an error result.
			BindingType type = getSetting("setting.repository.cmis.binding.type").getValue(profile, BindingType.class);
			String url = getAvailableUrl(repoUrl, getBindingUrls(type));
			if (url != null) {
				updateSetting("setting.repository.cmis.url", profile, cmisUrl, url);
			}
		}
		// Reached both when the old URL worked and when no candidate answered.
		return ValidationResultImpl.ok();
	}

	/**
	 * Candidates are tried in array order, so for ATOMPUB the 1.0 public API path wins when both
	 * respond. Any other type yields an empty array, so nothing is probed.
	 */
	protected String[] getBindingUrls(BindingType type) {
		switch (type) {
		case ATOMPUB:
			return new String[] { "/alfresco/api/-default-/public/cmis/versions/1.0/atom", "/alfresco/cmisatom" };
		case BROWSER:
			return new String[] { "/alfresco/api/-default-/public/cmis/versions/1.1/browser" };
		case WEBSERVICES:
			return new String[] { "/alfresco/cmisws" };
		}
		return new String[0];
	}

	/**
	 * Writes the new value for the given profile only and logs it at info level.
	 */
	protected void updateSetting(String setting, String profile, String oldValue, String newValue) {
		logger.info("Discovered new setting value {} for {}", newValue, setting);
		getSetting(setting).setValue(profile, newValue);
	}

	/**
	 * Returns the external form of the first candidate the validator reports online, or null when
	 * none is online or the list is empty.
	 */
	protected String getAvailableUrl(String baseUrl, String... relUrls) throws MalformedURLException {
		for (String relUrl : relUrls) {
			URL url = getUrl(baseUrl, relUrl);
			if (new ConnectionValidator(url).validate().isOnline()) {
				return url.toExternalForm();
			}
		}
		return null;
	}

	/**
	 * Joins base and relative parts with one slash at the seam: base 'x/' with '/alfresco/cmisws'
	 * gives 'x/alfresco/cmisws', and base 'x' with 'api' gives 'x/api'.
	 */
	protected URL getUrl(String baseUrl, String relUrl) throws MalformedURLException {
		if (StringUtils.startsWith(relUrl, "/")) {
			baseUrl = StringUtils.removeEnd(baseUrl, "/");
		}
		else {
			baseUrl = StringUtils.appendIfMissing(baseUrl, "/");
		}
		String url = new StringBuilder(baseUrl).append(relUrl).toString();
		return new URL(url);
	}
}
