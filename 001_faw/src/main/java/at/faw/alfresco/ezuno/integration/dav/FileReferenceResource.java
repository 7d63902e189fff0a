/*
 * Serves a repository document to WebDAV clients. Reads stream the content from the remote
 * service, whole or as the requested byte range. Writes first copy the upload into a local temp
 * file and hand it to the remote service as an update. The resource then takes the returned
 * reference and is cached again under its path. A runtime failure drops the cache entry and is
 * reported as a conflict. The temp file is removed in every case.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;

import io.milton.common.RangeUtils;
import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.resource.ReplaceableResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.activation.FileDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A repository document in the drive: its content is read from and written to the repository, a
 * written content becomes a new version.
 */
public class FileReferenceResource extends ReferenceResource implements ReplaceableResource {

	public FileReferenceResource(RemoteResourceFactory factory, DocumentReference reference, ObjectPath path) {
		super(factory, reference, path);
	}

	@Override
	protected DocumentReference getReference() {
		return (DocumentReference) super.getReference();
	}

	@Override
	public String getContentType(String accepts) {
		return getReference().getMimeType();
	}

	@Override
	public Long getContentLength() {
		return getReference().getSize();
	}

	@Override
	public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
			throws IOException, NotAuthorizedException, BadRequestException, NotFoundException {
		InputStream in = getDrive().getRemoteService().getContentStream(getReference());
		// The remote service gives null when the document has no content, which the client sees as
		// not found.
		if (in == null) {
			throw new NotFoundException("No content for " + getPath());
		}
		try {
			// A null range means the whole content; otherwise only the requested bytes are
			// written.
			if (range != null) {
				RangeUtils.writeRange(in, range, out);
			} else {
				IOUtils.copy(in, out);
			}
			out.flush();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public void replaceContent(InputStream in, Long length) throws BadRequestException, ConflictException, NotAuthorizedException {
		File file = null;
		try {
			// The temp file keeps the extension of the name (".bin" without one), which the file
			// data source goes by.
			file = FolderReferenceResource.copyToTempFile(in, getName());
			DocumentReference reference = getDrive().getRemoteService().updateDocument(getReference(), new FileDataSource(file),
					ProgressMonitor.NO_PROGRESS);
			update(reference, getPath());
			// Caching again after update lets later lookups of the path see the new reference.
			getFactory().cache(getPath(), this);
		} catch (IOException e) {
			throw new BadRequestException("Could not read content for " + getPath(), e);
		} catch (RuntimeException e) {
			// Uncaching makes the next request load the document again rather than reuse this
			// resource.
			getFactory().uncache(getPath());
			throw new ConflictException(this, e.getMessage());
		} finally {
			// Also covers a null file when the copy failed.
			FileUtils.deleteQuietly(file);
		}
	}

}
