/*
 * Common base type for resources the drive itself provides; it adds nothing beyond RemoteResource.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

public abstract class SystemResource extends RemoteResource {

    public SystemResource(RemoteResourceFactory factory, ObjectPath path) {
        super(factory, path);
    }

}
