package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RenamingStrategy;

import io.milton.http.LockInfo;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.LockToken;
import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.LockingCollectionResource;
import io.milton.resource.MakeCollectionableResource;
import io.milton.resource.PutableResource;
import io.milton.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.FileDataSource;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.util.UriUtils;

/**
 * A repository folder in the drive. Children with temporary paths (see
 * {@link RemoteResourceFactory#isTemporary(ObjectPath)}) are kept as local files under the drive's
 * temp folder, at the same path, and never reach the repository.
 */
public class FolderReferenceResource extends ReferenceResource implements PutableResource, MakeCollectionableResource, LockingCollectionResource {

	/**
	 * Most children listed at once.
	 */
	private static final int MAX_CHILDREN = 10000;

	public FolderReferenceResource(RemoteResourceFactory factory, FolderReference reference, ObjectPath path) {
		super(factory, reference, path);
	}

	@Override
	protected FolderReference getReference() {
		return (FolderReference) super.getReference();
	}

	/**
	 * A mapped folder is named by its mapping (the name in the drive root), as in the FTP drive.
	 */
	@Override
	public String getName() {
		String name = getDrive().getMapping().get(getPath());
		return name != null ? name : super.getName();
	}

	protected RemoteService getRemoteService() {
		return getDrive().getRemoteService();
	}

	/**
	 * @return the local file holding the temporary resource at the path
	 */
	protected File getTempFile(ObjectPath path) {
		File folder = getRemoteService().getTempFileContainer().getChildFileContainer("dav").getFolder();
		return new File(folder, path.toPathString());
	}

	protected static File copyToTempFile(InputStream in, String name) throws IOException {
		String extension = FilenameUtils.getExtension(name);
		File file = File.createTempFile("ezdav", extension.isEmpty() ? ".bin" : "." + extension);
		FileUtils.copyInputStreamToFile(in, file);
		return file;
	}

	@Override
	public Resource child(String childName) throws NotAuthorizedException, BadRequestException {
		ObjectPath path = getPath().clone().append(childName);
		if (getFactory().isTemporary(path)) {
			File file = getTempFile(path);
			if (file.exists()) {
				TempResource resource = getFactory().create(path, file);
				getFactory().cache(path, resource);
				return resource;
			}
		}
		// A repository element may carry a temporary name too
		return getFactory().lookup(this, childName);
	}

	/**
	 * The visible, non-virtual children in the repository followed by the local temporary files.
	 */
	@Override
	public List<? extends Resource> getChildren() throws NotAuthorizedException, BadRequestException {
		List<Resource> resources = new ArrayList<>();
		List<ElementReference> children = PageIteratorSupport.getResult(getRemoteService().getChildren(getReference()), MAX_CHILDREN);
		for (ElementReference child : children) {
			if (child.isVisible()) {
				ReferenceResource resource = getFactory().createAndCache(this, child);
				if (resource != null) {
					resources.add(resource);
				}
			}
		}
		File[] files = getTempFile(getPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				ObjectPath path = getPath().clone().append(file.getName());
				TempResource resource = getFactory().create(path, file);
				getFactory().cache(path, resource);
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * Stores a new or replaced child: a temporary one in a local file (unless the repository holds
	 * it already), any other as a document in the repository (a new version if the document
	 * exists).
	 */
	@Override
	public Resource createNew(String newName, InputStream inputStream, Long length, String contentType)
			throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
		ObjectPath path = getPath().clone().append(newName);
		if (getFactory().isTemporary(path) && getRemoteService().exists(path) == null) {
			File file = getTempFile(path);
			FileUtils.copyInputStreamToFile(inputStream, file);
			TempResource resource = getFactory().create(path, file);
			getFactory().cache(path, resource);
			return resource;
		}
		File file = copyToTempFile(inputStream, newName);
		try {
			return store(newName, file);
		} finally {
			FileUtils.deleteQuietly(file);
		}
	}

	/**
	 * Stores the content of the local file as the child document of the name, as a new version
	 * if it exists.
	 *
	 * @return the cached resource of the document
	 * @throws ConflictException if a folder has the name
	 */
	protected ReferenceResource store(String name, File file) throws ConflictException {
		ObjectPath path = getPath().clone().append(name);
		RemoteService remoteService = getRemoteService();
		ElementReference existing = remoteService.exists(path);
		DocumentReference document;
		if (existing instanceof DocumentReference) {
			document = remoteService.updateDocument((DocumentReference) existing, new FileDataSource(file), ProgressMonitor.NO_PROGRESS);
		} else if (existing != null) {
			throw new ConflictException(this, "Cannot store document " + path + " because a folder exists there");
		} else {
			Map<String, Object> props = new HashMap<>(1);
			props.put(PropertyIds.NAME, name);
			document = remoteService.createDocument(getReference(), new FileDataSource(file), props, RenamingStrategy.NONE,
					ProgressMonitor.NO_PROGRESS);
		}
		return getFactory().createAndCache(path, document);
	}

	@Override
	public CollectionResource createCollection(String newName) throws NotAuthorizedException, ConflictException, BadRequestException {
		ObjectPath path = getPath().clone().append(newName);
		if (getFactory().isTemporary(path)) {
			File file = getTempFile(path);
			file.mkdirs();
			TempResource resource = getFactory().create(path, file);
			getFactory().cache(path, resource);
			return (CollectionResource) resource;
		}
		if (getRemoteService().exists(path) != null) {
			throw new ConflictException(this, "Cannot create folder " + path + " because it already exists");
		}
		FolderReference folder = getRemoteService().createFolder(getReference(), newName, RenamingStrategy.NONE);
		return (CollectionResource) getFactory().createAndCache(path, folder);
	}

	/**
	 * Locks a name not yet in use: an empty child is created and locked.
	 */
	@Override
	public LockToken createAndLock(String name, LockTimeout timeout, LockInfo lockInfo) throws NotAuthorizedException {
		try {
			Resource resource = createNew(name, new ByteArrayInputStream(new byte[0]), 0L, null);
			if (resource instanceof ReferenceResource) {
				LockResult result = ((ReferenceResource) resource).lock(timeout, lockInfo);
				if (result.isSuccessful()) {
					return result.getLockToken();
				}
				return null;
			}
			// Temporary files are not locked in the repository
			return new LockToken(UUID.randomUUID().toString(), lockInfo, timeout);
		} catch (IOException | ConflictException | BadRequestException e) {
			throw new RuntimeException("Could not create " + name + " in " + getPath(), e);
		}
	}

	@Override
	public String getContentType(String accepts) {
		return "text/html";
	}

	@Override
	public Long getContentLength() {
		return null;
	}

	/**
	 * Writes an HTML list of the children.
	 */
	@Override
	public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
			throws IOException, NotAuthorizedException, BadRequestException {
		StringBuilder html = new StringBuilder("<html><body><ul>");
		for (Resource child : getChildren()) {
			String href = UriUtils.encodePathSegment(child.getName(), StandardCharsets.UTF_8);
			html.append("<li><a href=\"").append(href).append(child instanceof CollectionResource ? "/" : "")
					.append("\">").append(StringEscapeUtils.escapeHtml4(child.getName())).append("</a></li>");
		}
		html.append("</ul></body></html>");
		out.write(html.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

}
