/*
 * Holds one Value per profile name plus the name of the current profile. getOrCreateProfileValue
 * trims the name and creates an empty ValueImpl on first access, so ' a ' and 'a' share one entry
 * and null maps to the empty name. The reset helpers restore defaults or drop profiles that never
 * had a default.
 */
package at.faw.alfresco.ezuno.application.config.value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Values {
	
	private String profile;
	private Map<String, Value> values = new HashMap<>();
	
	public Values(String profile) {
		this.profile = profile;
	}
	
	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	public String getProfile() {
		return profile;
	}

	public Set<String> getProfiles() {
		return new HashSet<>(values.keySet());
	}
	
	/**
	 * Looks up the name exactly as given, without the trimming getOrCreateProfileValue applies.
	 */
	public boolean hasProfile(String profile) {
		return values.containsKey(profile);
	}
	
	public void removeProfile(String profile) {
		values.remove(profile);
	}
	
	/**
	 * Revert all profile values to default value
	 */
	public void resetProfilesToDefault() {
		// Iterates over a copy of the keys because resetProfileToDefault may remove entries.
		for(String profile : getProfiles()) {
			resetProfileToDefault(profile);
		}
	}
	
	/**
	 * If default value is available the default value will be set
	 * otherwise we will remove the profile.
	 */
	public void resetProfileToDefault(String profile) {
		if (profile != null && hasProfile(profile)) {
			// hasProfile just matched a stored, already trimmed key, so this returns that entry
			// instead of creating a new one.
			Value value = getOrCreateProfileValue(profile);
			if (value.hasDefault()) {
				value.resetToDefault();
			}
			else {
				removeProfile(profile);
			}
		}
	}
	
	public Value getOrCreateProfileValue(String profile) {
		profile = StringUtils.trimToEmpty(profile);
		Value value = values.get(profile);
		if (value == null) {
			value = new ValueImpl();
			values.put(profile, value);
		}
		return value;
	}

	/**
	 * Get value or fallback if value is not available.
	 */
	public Value getOrCreateProfileValue(String profile, String fallbackProfile) {
		profile = StringUtils.trimToEmpty(profile);
		Value value = values.get(profile);
		// The fallback profile is created if it is also absent, so this never returns null, and
		// the primary profile is never created.
		if (value == null) {
			value = getOrCreateProfileValue(fallbackProfile);
		}
		return value;
	}
}
