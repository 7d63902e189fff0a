/*
 * Base for resources backed by a local temporary file, with name, id and modified date all taken
 * from that file. Deletion removes the file from disk. Subclasses reach their scratch area through
 * getTempFileContainer, a child container named dav inside the remote service's temporary file
 * container.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.CopyableResource;
import io.milton.resource.DeletableResource;
import io.milton.resource.MoveableResource;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Base class for all temporary resources such as files currently being uploaded.
 * Support functionality that doesn't actually do anything.
 */
public abstract class TempResource extends RemoteResource implements DeletableResource, MoveableResource, CopyableResource {

    private File file;

    public TempResource(RemoteResourceFactory factory, File file, ObjectPath path) {
        super(factory, path);
        this.file = file;
    }

    protected File getFile() {
        return file;
    }

    /**
     * Looked up through the drive on each call rather than stored, so it follows whatever remote
     * service the drive holds at that moment.
     */
    protected FileContainer getTempFileContainer() {
        return getDrive().getRemoteService().getTempFileContainer().getChildFileContainer("dav");
    }

    @Override
    public String getUniqueId() {
        // Same scheme as StaticSystemResource: the id follows the file's path through
        // File.hashCode.
        return String.valueOf(getFile().hashCode());
    }

    @Override
    public String getName() {
        // Unlike StaticSystemResource, the name is the file's own name, not the last segment of
        // the resource path.
        return getFile().getName();
    }

    @Override
    public Date getModifiedDate() {
        return new Date(getFile().lastModified());
    }

    @Override
    public Date getCreateDate() {
        return null;
    }

    @Override
    public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
        // deleteQuietly swallows failures, so a file that can't be removed does not raise an error
        // to the caller.
        FileUtils.deleteQuietly(getFile());
    }

    @Override
    public void moveTo(CollectionResource rDest, String name) throws ConflictException, NotAuthorizedException, BadRequestException {
        // Not implemented
    }

    @Override
    public void copyTo(CollectionResource toCollection, String name) throws NotAuthorizedException, BadRequestException, ConflictException {
        // Not implemented
    }
}
