/*
 * Contract for named settings grouped into profiles: choosing the active profile, managing the
 * available profile list, looking up settings, and saving or resetting their values.
 */
package at.faw.alfresco.ezuno.application.config;

import java.util.Collection;

public interface Settings {

	/**
	 * Property keys under which the active profile and the list of available profiles are stored.
	 */
	public static final String PROFILE_KEY = "profile.active";

	public static final String PROFILES_KEY = "profile.available";

	/**
	 * The active profile or null for no profile
	 *
	 * @return The profile or null
	 */
	public String getProfile();

	public boolean setProfile(String profile);

	public Collection<String> getProfiles();

	public boolean addProfile(String profile);

	public boolean removeProfile(String profile);

	public boolean setProfiles(Collection<String> profiles);

	public boolean hasProfile(String profile);

	public boolean hasSetting(String key);

	public Setting getSetting(String key);

	// get all settings
	public Setting[] getSettings();

	public void save();

	public void reset(boolean hard);

	public void reset(String profile, boolean hard);

}
