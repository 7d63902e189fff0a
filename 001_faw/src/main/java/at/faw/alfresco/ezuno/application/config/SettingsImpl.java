/*
 * Holds all registered settings together with the active profile and the set of available
 * profiles. It loads their values from merged Spring properties and writes changed values to a
 * PropertiesStore. During mergeProperties, the profile selection is read from the base properties
 * and then the store properties. Each setting's per-profile values are then filled from matching
 * profile keys, store after base, and marked as defaults before every setting is applied. Changing
 * profiles pushes the active profile into each setting's Values. save writes only dirty values,
 * and reset restores defaults after optionally clearing the store.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.config.value.Value;
import at.faw.alfresco.ezuno.application.config.value.ValueStatus;
import at.faw.alfresco.ezuno.application.config.value.Values;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.properties.PropertiesStore;
import at.faw.alfresco.ezuno.application.properties.Property;
import at.faw.alfresco.ezuno.spring.PreferencesAwareRuntimeEnvironmentPropertiesConfigurer;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.convert.ConversionService;

public class SettingsImpl extends PreferencesAwareRuntimeEnvironmentPropertiesConfigurer
		implements Settings, InitializingBean {
	protected static final Logger logger = LoggerFactory.getLogger(SettingsImpl.class);

	/**
	 * Keyed by setting key in registration order. Registering a key again replaces the setting but
	 * keeps its original position, which getSettings and every loop over settings follow.
	 */
	private Map<String, Setting> settings = new LinkedHashMap<>();

	private ConversionService conversionService;

	private PropertiesStore propertiesStore;

	/**
	 * Active profile name, kept as a Setting so it has its own dirty and default state for save.
	 */
	private Setting profile = new Setting();

	/**
	 * Available profile names; updateProfiles always adds the base profile "" to it.
	 */
	private CollectionSetting profiles = new CollectionSetting();

	public SettingsImpl() {
		super();
		// ensure profiles is not null and include default profile
		this.profiles.setCollection(Collections.singleton(""));
	}

	public void setConversionService(ConversionService conversionService) {
		this.conversionService = conversionService;
	}

	protected ConversionService getConversionService() {
		return this.conversionService;
	}

	@Required
	public void setPropertiesStore(PropertiesStore propertiesStore) {
		this.propertiesStore = propertiesStore;
	}

	protected PropertiesStore getPropertiesStore() {
		return this.propertiesStore;
	}

	public boolean containsSetting(String key) {
		return this.settings.containsKey(key);
	}

	@Override
	public Setting getSetting(String key) {
		// An unknown key throws ApplicationException rather than returning null; check hasSetting
		// or containsSetting first.
		Setting setting = this.settings.get(key);
		if (setting == null) {
			throw new ApplicationException("No setting found for key: " + key);
		}
		return setting;
	}

	/**
	 * A setting without a key is rejected before it could be stored under null.
	 */
	protected void setSetting(Setting setting) {
		String key = setting.getKey();
		if (key == null) {
			throw new ApplicationException("Setting has to be specified");
		}
		this.settings.put(key, setting);
	}

	public void setSettings(Collection<Setting> settings) {
		for (Setting setting : settings) {
			setSetting(setting);
		}
	}

	@Override
	public Setting[] getSettings() {
		Collection<Setting> values = this.settings.values();
		return values.toArray(new Setting[values.size()]);
	}

	/**
	 * Nothing is written when no store is set. Only profiles in the current list that already hold
	 * a value are visited, and only dirty values are touched. TRANSIENT removes the profile key
	 * from the store, while PERSISTENT and STATIC write it with different third Property
	 * arguments. The profile and profile list follow, then a single store save.
	 */
	@Override
	public void save() {
		// do not proceed without store
		if (this.propertiesStore != null) {
			// determine current profiles
			Collection<String> profiles = getProfiles();
			// all settings
			for (Setting setting : getSettings()) {
				// get values
				Values values = setting.getValues();
				// all profile values
				for (String profile : profiles) {
					// check if profile value exists
					if (values.hasProfile(profile)) {
						// set profile value
						Value value = values.getOrCreateProfileValue(profile);
						if (value.isDirty()) {
							// persist profile specific
							String key = ProfileSupport.getPropertyKey(profile, setting);
							ValueStatus status = value.getStatus();
							if (status == ValueStatus.TRANSIENT) {
								this.propertiesStore.removeProperty(key);
							} else if (status == ValueStatus.PERSISTENT) {
								this.propertiesStore.setProperty(new Property(key, value.getValue(), 1));
							} else if (status == ValueStatus.STATIC) {
								this.propertiesStore.setProperty(new Property(key, value.getValue(), 2));
							}
						}
					}
				}

			}

			// persist profile and profiles if modified
			if (this.profile.isDirty()) {
				propertiesStore.setProperty(new Property(Settings.PROFILE_KEY, this.profile.getValue(), 1));
			}
			if (this.profiles.isDirty()) {
				propertiesStore.setProperty(new Property(Settings.PROFILES_KEY, this.profiles.getValue(), 1));
			}

			this.propertiesStore.save();
		}
	}

	@Override
	public boolean hasSetting(String key) {
		return this.settings.get(key) != null;
	}

	/**
	 * A null profile means every profile of every setting.
	 */
	@Override
	public void reset(boolean factory) {
		reset(null, factory);
	}

	@Override
	public void reset(String profile, boolean factory) {
		doReset(profile, factory);
	}

	/**
	 * The optional factory reset empties the store first; values then return to their defaults,
	 * and the closing save writes what that left dirty.
	 */
	protected void doReset(String profile, boolean factory) {

		if (factory) {
			doFactoryReset(profile);
		}

		for (Setting setting : getSettings()) {
			Values values = setting.getValues();
			if (profile != null) {
				values.resetProfileToDefault(profile);
			} else {
				values.resetProfilesToDefault();
			}
		}

		save();
	}

	/**
	 * Without a profile, every stored key is removed; with one, only keys that
	 * ProfileSupport.hasProfile assigns to it. The store is saved even if nothing was removed.
	 */
	protected void doFactoryReset(String profile) {
		for (String key : this.propertiesStore.getProperties().stringPropertyNames()) {
			// if profile set remove only profile values
			if (profile != null) {
				if (!ProfileSupport.hasProfile(profile, key)) {
					// ignore non profile keys
					continue;
				}
			}
			this.propertiesStore.removeProperty(key);
		}
		this.propertiesStore.save();
	}

	/**
	 * The profile selection is read before any merge, so merge already loops over the right
	 * profiles. Store values are merged after base values, and each merge overwrites the value and
	 * marks it default, so for the same profile key the stored value wins.
	 */
	@Override
	protected Properties mergeProperties() throws IOException {

		// update properties
		Properties baseProperties = super.mergeProperties();
		updateProfile(baseProperties);
		Properties storeProperties = this.propertiesStore.getProperties();
		updateProfile(storeProperties);

		// merge fills the Properties passed in, so only storeProperties is returned. It holds the
		// plain keys with values after the store was applied on top of the base properties.
		Properties properties = merge(new Properties());
		// The first call runs on an empty Properties, so no profile key matches there; its result
		// is replaced here.
		properties = merge(baseProperties);
		properties = merge(storeProperties);

		// set profile values as default values
		setProfileValuesAsDefault();

		// after properties merged - so apply settings
		afterPropertiesMerged();

		return properties;
	}

	/**
	 * Runs after all values and defaults are set, so each setting applies its final value.
	 */
	protected void afterPropertiesMerged() {
		// apply
		for (Setting setting : getSettings()) {
			setting.apply();
		}
	}

	/**
	 * Fills the given Properties in place and returns it; null is passed back unchanged. Fixed
	 * settings take no profile values but still get their plain key.
	 */
	protected Properties merge(Properties properties) {
		if (properties != null) {

			Setting[] settings = getSettings();
			Collection<String> profiles = getProfiles();

			for (Setting setting : settings) {

				if (!setting.isFixed()) {
					Values values = setting.getValues();
					for (String profile : profiles) {
						String key = ProfileSupport.getPropertyKey(profile, setting);
						// A profile without a matching key keeps whatever value it already had.
						if (properties.containsKey(key)) {
							String property = properties.getProperty(key);
							Value value = values.getOrCreateProfileValue(profile);
							value.setValue(property);
							value.setAsDefault();
						}
					}
				}

				// always put the current value under the plain key
				String key = setting.getKey();
				String value = setting.getValue();
				// Skipping null matters because Properties rejects null values with a
				// NullPointerException.
				if (value != null) {
					properties.put(key, value);
				}
			}
		}
		return properties;
	}

	@Override
	public String getProfile() {
		return profile.getValue();
	}

	/**
	 * Null selects the base profile "". Returns true only if the active profile name changed.
	 */
	@Override
	public boolean setProfile(String profile) {
		String oldValue = getProfile();
		updateProfile(Objects.requireNonNullElse(profile, ""));
		return !Objects.equals(oldValue, getProfile());
	}

	/**
	 * Only settings registered at this point receive the profile; setSetting does not pass it on
	 * to later ones.
	 */
	protected Setting updateProfile(String profile) {
		this.profile.setValue(profile);
		// set current profile
		for (Setting setting : getSettings()) {
			setting.getValues().setProfile(profile);
		}
		return this.profile;
	}

	@Override
	public Set<String> getProfiles() {
		return this.profiles.getSet();
	}

	@Override
	public boolean setProfiles(Collection<String> profiles) {
		Collection<String> oldValues = getProfiles();
		updateProfiles(profiles);
		return !Objects.equals(oldValues, getProfiles());
	}

	/**
	 * Example: ["a", "b"] becomes {a, b, ""}, and if the active profile was "c" it falls back to
	 * "". The argument is copied into a new set before "" is added.
	 */
	protected Setting updateProfiles(Collection<String> profiles) {
		// always add base profile (others are optional)
		profiles = new LinkedHashSet<>(profiles);
		profiles.add("");

		// set as profiles
		this.profiles.setCollection(profiles);

		// current profile has to be included
		String profile = getProfile();
		if (profile != null && !profiles.contains(profile)) {
			setProfile("");
		}

		return this.profiles;
	}

	/**
	 * Splits the profile list on commas and semicolons, so "a;b,c" yields a, b and c plus the base
	 * profile. Values read here are marked as defaults. Returns true if either key was applied.
	 */
	protected boolean updateProfile(Properties properties) {
		boolean update = false;

		// profile
		String key = Settings.PROFILE_KEY;
		if (properties.containsKey(key)) {
			String value = properties.getProperty(key);
			if (value != null) {
				updateProfile(value).setAsDefault();
				update = true;
			}
		}

		// profiles
		key = Settings.PROFILES_KEY;
		if (properties.containsKey(key)) {
			// handle as comma delimited list
			String value = properties.getProperty(key);

			if (value != null) {

				updateProfiles(Arrays.asList(StringUtils.split(value, ",;"))).setAsDefault();

				update = true;
			}

		}

		return update;
	}

	@Override
	public boolean hasProfile(String profile) {
		// A blank name returns false, so the base profile "" is never reported even though the
		// list holds it.
		profile = StringUtils.trimToNull(profile);
		if (profile == null) {
			return false;
		}
		return getProfiles().contains(profile);
	}

	/**
	 * Adds to the set from getProfiles and passes it through updateProfiles, so "" stays in the
	 * list. A duplicate or blank name returns false.
	 */
	@Override
	public boolean addProfile(String profile) {
		profile = StringUtils.trimToNull(profile);
		if (profile == null) {
			return false;
		} else {
			Set<String> profiles = getProfiles();
			if (profiles.add(profile)) {
				// update
				updateProfiles(profiles);
				return true;
			}
			return false;
		}
	}

	/**
	 * Removing the active profile makes updateProfiles switch to "". The base profile itself
	 * cannot be removed because "" counts as blank input.
	 */
	@Override
	public boolean removeProfile(String profile) {
		profile = StringUtils.trimToNull(profile);
		if (profile == null) {
			return false;
		} else {
			Set<String> profiles = getProfiles();
			if (profiles.remove(profile)) {
				// update
				updateProfiles(profiles);
				return true;
			}
			return false;
		}
	}

	/**
	 * Marks the value of every profile in every setting as its default.
	 */
	public void setProfileValuesAsDefault() {
		setProfileValuesAsDefault(null);
	}

	/**
	 * With a profile, only settings that already hold a value for it are touched; null walks each
	 * setting's own profile list.
	 */
	public void setProfileValuesAsDefault(String profile) {
		for (Setting setting : getSettings()) {
			Values values = setting.getValues();
			if (profile != null) {
				if (values.hasProfile(profile)) {
					values.getOrCreateProfileValue(profile).setAsDefault();
				}
			} else {
				for (String availableProfile : values.getProfiles()) {
					values.getOrCreateProfileValue(availableProfile).setAsDefault();
				}
			}
		}
	}
}
