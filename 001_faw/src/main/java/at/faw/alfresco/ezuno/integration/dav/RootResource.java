/*
 * Serves the top-level WebDAV collection for the mapped drive: its children are the remote
 * elements named in the drive mapping, followed by whatever entries the factory's extensions
 * return from loadRoot. child resolves a single name through the mapping and asks the remote
 * service whether the target exists. getChildren walks the mapping entries when the service is
 * online, resolves each path remotely and builds resources via the factory's createAndCache. Both
 * reach the drive, factory and remote service through the RemoteResource base class.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.DriveMapping;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root resource contains all the children of the root directory plus pseudo resources for WebDAV.
 * ({@link ResourceFactoryExtension}s)
 */
public class RootResource extends RemoteResource implements CollectionResource {

    private static final Logger logger = LoggerFactory.getLogger(RootResource.class);

    /**
     * Fixed id returned both as unique id and as name, so the root keeps one constant identity
     * whatever the drive holds.
     */
    private static final String UID = "ROOT";

    @Override
    public Date getCreateDate() {
        return null;
    }

    @Override
    public String getUniqueId() {
        return UID;
    }

    @Override
    public String getName() {
        return UID;
    }

    @Override
    public Date getModifiedDate() {
        return null;
    }

    public RootResource(RemoteResourceFactory factory) {
        // The root is always anchored at path "/".
        super(factory, new ObjectPath("/"));
    }

    @Override
    public Resource child(String childName) throws NotAuthorizedException, BadRequestException {
        // Only names present in the drive mapping resolve; any other name returns null here.
        // Unlike getChildren, this lookup does not check whether the service is online.
        ObjectPath path = getDrive().getMapping().get(childName);
        if (path != null) {
            ElementReference reference = getDrive().getRemoteService().exists(path);
            return getFactory().createAndCache(path, reference);
        }
        return null;
    }

    @Override
    public List<? extends Resource> getChildren() throws NotAuthorizedException, BadRequestException {
        List<Resource> resources = new ArrayList<>();

        // Load children from application (RemoteService)
        RemoteService remoteService = getDrive().getRemoteService();
        // When the remote service is offline the mapped elements are skipped entirely and only the
        // extension resources are listed.
        if (remoteService.isOnline()) {
            DriveMapping mapping = getDrive().getMapping();
            // An explicit iterator is used because the not-found branch removes the current entry
            // through iter.remove(), which a for-each loop would not allow.
            Iterator<ObjectPath> iter = mapping.getAll().values().iterator();
            while (iter.hasNext()) {
                ObjectPath path = iter.next();
                try {
                    ElementReference reference = remoteService.getElementAtPath(path);
                    // A null reference or a null resource is skipped without touching the mapping;
                    // only CmisObjectNotFoundException removes the entry.
                    if (reference != null) {
                        ReferenceResource resource = getFactory().createAndCache(path, reference);
                        if (resource != null) {
                            resources.add(resource);
                        }
                    }
                } catch (CmisObjectNotFoundException e) {
                    // The mapped element no longer exists remotely, so drop the mapping entry
                    iter.remove();
                } catch (Exception e) {
                    // Any other failure is logged and the loop moves on to the next mapped path,
                    // so one broken entry doesn't hide the others.
                    logger.error("Error creating resource for path", e);
                }
            }
        }

        // Extension resources are appended after the remote ones whether or not the service is
        // online, so any extension entries follow the mapped ones in the listing.
        resources.addAll(getFactory().getExtensions().loadRoot());

        return resources;
    }
}
