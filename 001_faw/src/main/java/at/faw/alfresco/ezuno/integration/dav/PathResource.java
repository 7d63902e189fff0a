/*
 * Marks a milton resource that also exposes its internal ObjectPath.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.resource.Resource;

public interface PathResource extends Resource {
		
	ObjectPath getPath();

}
