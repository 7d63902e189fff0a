/*
 * Serves a temporary folder of the drive from a local directory: lookups, listings, uploads and
 * new folders work on files under getFile(). Every child is wrapped through the factory by
 * createAndCache and cached under this folder's path plus its name. delete removes this folder's
 * own cache entry once its files are gone.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.MakeCollectionableResource;
import io.milton.resource.PutableResource;
import io.milton.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A temporary folder of the drive, held in a local folder; everything in it is temporary too.
 */
public class FolderTempResource extends TempResource implements PutableResource, MakeCollectionableResource {

	public FolderTempResource(RemoteResourceFactory factory, File file, ObjectPath path) {
		super(factory, file, path);
	}

	/**
	 * Appends the name to a clone, so this folder's own path stays unchanged; e.g. this path plus
	 * "a.txt" becomes the new resource's cache key.
	 */
	protected TempResource createAndCache(String name, File file) {
		ObjectPath path = getPath().clone().append(name);
		TempResource resource = getFactory().create(path, file);
		getFactory().cache(path, resource);
		return resource;
	}

	@Override
	public Resource child(String childName) throws NotAuthorizedException, BadRequestException {
		File file = new File(getFile(), childName);
		// A name with no file behind it gives null, so the caller sees no such child.
		return file.exists() ? createAndCache(childName, file) : null;
	}

	@Override
	public List<? extends Resource> getChildren() throws NotAuthorizedException, BadRequestException {
		List<Resource> resources = new ArrayList<>();
		File[] files = getFile().listFiles();
		// listFiles gives null when the directory cannot be read, which yields an empty list.
		if (files != null) {
			for (File file : files) {
				resources.add(createAndCache(file.getName(), file));
			}
		}
		return resources;
	}

	@Override
	public Resource createNew(String newName, InputStream inputStream, Long length, String contentType)
			throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
		File file = new File(getFile(), newName);
		FileUtils.copyInputStreamToFile(inputStream, file);
		return createAndCache(newName, file);
	}

	@Override
	public CollectionResource createCollection(String newName) throws NotAuthorizedException, ConflictException, BadRequestException {
		File file = new File(getFile(), newName);
		// mkdirs is false for a directory that already exists, and that case still succeeds; only
		// a failed create, or a name taken by a plain file, throws.
		if (!file.mkdirs() && !file.isDirectory()) {
			throw new ConflictException(this, "Could not create " + file);
		}
		// The cast relies on the factory wrapping a directory as a collection.
		return (CollectionResource) createAndCache(newName, file);
	}

	@Override
	public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
		super.delete();
		getFactory().uncache(this);
	}

}
