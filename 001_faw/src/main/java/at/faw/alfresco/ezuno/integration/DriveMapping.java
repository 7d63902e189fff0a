package at.faw.alfresco.ezuno.integration;

import at.faw.alfresco.ezuno.application.config.MapSetting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.support.ApplicationSettings;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the names in the root of a drive to repository folders: the drive path /name/a/b stands
 * for the repository path of name followed by a/b. Names are unique single path segments, each
 * repository folder is mapped under one name at most. The mapping is kept in the map setting
 * setting.interface.drive.paths (name and path per entry).
 */
public class DriveMapping {
	private Settings settings;
	/**
	 * Sorted by name. Drive threads walk it while the explorer adds and removes entries, and they
	 * may remove entries through the iterator of getAll().values().
	 */
	private ConcurrentNavigableMap<String, ObjectPath> entries;

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	protected MapSetting getSetting() {
		return (MapSetting) settings.getSetting(ApplicationSettings.INTERFACE_DRIVE_PATHS);
	}

	/**
	 * @return the live map of names to repository paths, read from the setting on first use
	 */
	public synchronized Map<String, ObjectPath> getAll() {
		if (entries == null) {
			entries = new ConcurrentSkipListMap<>();
			for (Map.Entry<String, String> entry : getSetting().getMap().entrySet()) {
				ObjectPath path = ObjectPath.trimToNull(entry.getValue());
				if (StringUtils.isNotBlank(entry.getKey()) && path != null) {
					entries.put(entry.getKey(), path);
				}
			}
		}
		return entries;
	}

	/**
	 * @return the repository path mapped under the drive root name, or null
	 */
	public ObjectPath get(String name) {
		return name == null ? null : getAll().get(name);
	}

	/**
	 * @return the name the repository path is mapped under, or null
	 */
	public String get(ObjectPath path) {
		for (Map.Entry<String, ObjectPath> entry : getAll().entrySet()) {
			if (Objects.equals(entry.getValue(), path)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public boolean contains(ObjectPath path) {
		return get(path) != null;
	}

	/**
	 * Maps the repository path under the name. Separators in the name become "_"; a name taken by
	 * another path gets a counter (" (2)", " (3)" ...). A path mapped before keeps only its new
	 * name.
	 *
	 * @return the name used
	 */
	public synchronized String add(ObjectPath path, String name) {
		String base = StringUtils.replaceChars(StringUtils.trimToEmpty(name), "/\\", "__");
		if (base.isEmpty() || path == null) {
			throw new IllegalArgumentException("Name and path are required, got " + name + " and " + path);
		}
		String previous = get(path);
		if (previous != null) {
			getAll().remove(previous);
		}
		String unique = base;
		for (int i = 2; getAll().containsKey(unique); i++) {
			unique = base + " (" + i + ")";
		}
		getAll().put(unique, ObjectPath.copy(path));
		save();
		return unique;
	}

	/**
	 * @return true if the path was mapped
	 */
	public synchronized boolean remove(ObjectPath path) {
		String name = get(path);
		if (name != null) {
			getAll().remove(name);
			save();
			return true;
		}
		return false;
	}

	/**
	 * Writes the entries into the setting; the settings are stored with the others.
	 */
	protected void save() {
		Map<String, String> values = new LinkedHashMap<>();
		for (Map.Entry<String, ObjectPath> entry : getAll().entrySet()) {
			values.put(entry.getKey(), entry.getValue().toPathString());
		}
		getSetting().setMap(values);
	}

}
