package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.resource.Resource;

import java.util.List;

/**
 * Plug-in consulted by the factory before the remote service. load returns null for paths it does
 * not handle.
 */
public interface ResourceFactoryExtension {

	/**
	 * Lookup resource
	 *
	 * @param path the path to load
	 * @return the matching resource or null
	 */
	Resource load(ObjectPath path);

	/**
	 * @return the extended root resources
	 */
	List<Resource> loadRoot();
}
