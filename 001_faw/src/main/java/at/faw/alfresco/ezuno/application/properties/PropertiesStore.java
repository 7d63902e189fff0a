package at.faw.alfresco.ezuno.application.properties;

import java.util.Properties;

/**
 * Utility class providing easy access to properties loaded resp. that shall be saved persistently to or from a given property file in form of a plain text
 * properties file (or xml: see org.springframework.util.PropertiesPersister). Instances of this class may be configured as applicants to a default property
 * configurer allowing for overwriting values taken from the properties files in favor of runtime setting (e.g., via GUI)
 */
public interface PropertiesStore {


	public abstract Properties getProperties();

	public abstract Property getProperty(String key);

	/**
	 * The property and its key must not be null; the key identifies the entry.
	 */
	public abstract void setProperty(Property property);

	public abstract boolean hasProperty(String key);

	public abstract void removeProperty(String key);

	public abstract void clear();

	public abstract void save();

	/**
	 * Merges stored properties into the current ones; same keys are replaced, others kept.
	 */
	public abstract void load();
}
