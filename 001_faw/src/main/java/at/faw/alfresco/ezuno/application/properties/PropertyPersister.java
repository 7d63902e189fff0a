package at.faw.alfresco.ezuno.application.properties;

import java.util.Collection;

public interface PropertyPersister {

	/**
	 * Saves the given properties and returns the persisted ones.
	 */
	Collection<Property> save(Collection<Property> properties);

	/**
	 * Returns the stored properties together with those kept in memory.
	 */
	Collection<Property> load(Collection<Property> properties);

}
