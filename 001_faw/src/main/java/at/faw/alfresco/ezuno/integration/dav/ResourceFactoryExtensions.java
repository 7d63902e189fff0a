/*
 * Combines a list of extensions into one extension: load asks each in list order and returns the
 * first non-null resource, and loadRoot concatenates every extension's root resources into a new
 * list. With an empty list, load returns null and loadRoot an empty list.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.resource.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceFactoryExtensions implements ResourceFactoryExtension {

	/**
	 * Starts empty; setExtensions stores the given list itself, so later changes to that list are
	 * seen here.
	 */
	private List<ResourceFactoryExtension> extensions = new ArrayList<ResourceFactoryExtension>();

	public ResourceFactoryExtensions(RemoteResourceFactory factory) {
	}

	/**
	 * @param extensions The extensions to set
	 */
	public void setExtensions(List<ResourceFactoryExtension> extensions) {
		this.extensions = extensions;
	}

	/**
	 * @return the extensions
	 */
	public List<ResourceFactoryExtension> getExtensions() {
		return extensions;
	}

	@Override
	public Resource load(ObjectPath path) {
		for (ResourceFactoryExtension extension: getExtensions()) {
			Resource resource = extension.load(path);
			if (resource != null) return resource;
		}
		return null;
	}

	@Override
	public List<Resource> loadRoot() {
		List<Resource> resources = new ArrayList<Resource>();
		for (ResourceFactoryExtension extension: getExtensions()) {
			// Every extension must return a non-null list, because addAll throws on null.
			resources.addAll(extension.loadRoot());
		}
		return resources;
	}

}
