package at.faw.alfresco.ezuno.application.properties;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Utility class providing easy access to properties loaded resp. that shall be saved persistently to or from a given property file in form of a plain text
 * properties file (or xml: see org.springframework.util.PropertiesPersister). Instances of this class may be configured as applicants to a default property
 * configurer allowing for overwriting values taken from the properties files in favor of runtime setting (e.g., via GUI)
 */
public class BasicPropertiesStore implements InitializingBean, PropertiesStore {

	private static final int LIFETIME_ALL = -1;

	private static Logger logger = LoggerFactory.getLogger(BasicPropertiesStore.class);

	// Persister used to load and save the properties
	private PropertyPersister propertyPersister;

	private Map<String, Property> propertiesMap = new HashMap<String, Property>();

	/**
	 * Keeps only properties of the given lifetime unless it is LIFETIME_ALL (-1, neither 1 nor 2).
	 * Entries with a null key or value are skipped because Properties rejects nulls.
	 */
	protected Properties toProperties(Map<String, Property> propertiesMap, int lifetime) {
		Properties props = new Properties();
		for (final Property p : propertiesMap.values()) {
			if (LIFETIME_ALL != lifetime) {
				if (p.getLifetime() != lifetime) {
					continue;
				}
			}
			String key = p.getKey();
			Object value = p.getValue();
			if (key == null || value == null) {
				continue;
			}
			props.setProperty(p.getKey(), p.getValue());
		}
		return props;
	}

	@Override
	public Properties getProperties() {
		return toProperties(this.propertiesMap, LIFETIME_ALL);
	}

	public void setPropertyPersister(final PropertyPersister propertyPersister) {
		this.propertyPersister = propertyPersister;
	}

	@Override
	public Property getProperty(final String key) {
		return this.propertiesMap.get(key);
	}

	/**
	 * The key is the map key, so a later property with the same key replaces the earlier one. A
	 * null value is accepted but left out of getProperties.
	 */
	@Override
	public void setProperty(final Property property) {
		if (property == null) {
			throw new IllegalArgumentException("Property must not be null");
		}
		String key = property.getKey();
		if (key == null) {
			throw new IllegalArgumentException("Property key must not be null");
		}
		this.propertiesMap.put(key, property);
	}

	@Override
	public boolean hasProperty(final String key) {
		return this.propertiesMap.containsKey(key);
	}

	@Override
	public void removeProperty(final String key) {
		this.propertiesMap.remove(key);
	}

	@Override
	public void clear() {
		this.propertiesMap.clear();
	}

	/**
	 * Only returned properties are put back, so VM-bound entries stay in the map. A
	 * RuntimeException is logged and not rethrown, so callers see no failure.
	 */
	@Override
	public void save() {
		try {
			Collection<Property> properties = this.propertyPersister.save(this.propertiesMap.values());
			for (Property p : properties) {
				this.propertiesMap.put(p.getKey(), p);
			}
		} catch (RuntimeException e) {
			logger.error("Error saving properties", e);
		}
	}

	/**
	 * Loaded entries replace those with the same key; keys missing from storage stay in the map.
	 */
	@Override
	public void load() {
		try {
			Collection<Property> properties = this.propertyPersister.load(this.propertiesMap.values());
			for (Property p : properties) {
				this.propertiesMap.put(p.getKey(), p);
			}
		} catch (RuntimeException e) {
			logger.error("Error loading properties", e);
		}
	}

	/**
	 * Loads during bean initialization, so the persister must already be set. A failing load is
	 * only logged.
	 */
	@Override
	public void afterPropertiesSet() throws IOException {
		if (this.propertiesMap == null) {
			this.propertiesMap = new HashMap<String, Property>();
		}

		this.load();
	}
}
