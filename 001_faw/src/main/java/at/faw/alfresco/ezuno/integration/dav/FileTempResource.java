package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.common.RangeUtils;
import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.resource.CollectionResource;
import io.milton.resource.GetableResource;
import io.milton.resource.ReplaceableResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A temporary file of the drive, held in a local file. Moving it to a name that is not temporary
 * (the last step of a save shuffle, e.g. ~WRL0001.tmp to report.docx) stores its content in the
 * repository.
 */
public class FileTempResource extends TempResource implements GetableResource, ReplaceableResource {

	public FileTempResource(RemoteResourceFactory factory, File file, ObjectPath path) {
		super(factory, file, path);
	}

	@Override
	public String getContentType(String accepts) {
		return MimeTypeSupport.getMIMEType(getFile());
	}

	@Override
	public Long getContentLength() {
		return getFile().length();
	}

	@Override
	public Long getMaxAgeSeconds(Auth auth) {
		return null;
	}

	@Override
	public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
			throws IOException, NotAuthorizedException, BadRequestException, NotFoundException {
		InputStream in = null;
		try {
			in = FileUtils.openInputStream(getFile());
			if (range != null) {
				RangeUtils.writeRange(in, range, out);
			} else {
				IOUtils.copy(in, out);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			throw new NotFoundException("Could not find content");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public void replaceContent(InputStream in, Long length) throws BadRequestException, ConflictException, NotAuthorizedException {
		try {
			FileUtils.copyInputStreamToFile(in, getFile());
		} catch (IOException e) {
			throw new BadRequestException("Could not write " + getFile(), e);
		}
	}

	@Override
	public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
		super.delete();
		getFactory().uncache(this);
	}

	/**
	 * Into a repository folder under a name that is not temporary: the content is stored as that
	 * document (a new version if it exists) and the local file is removed. Otherwise the local file
	 * moves to the temporary location of the target.
	 */
	@Override
	public void moveTo(CollectionResource rDest, String name) throws ConflictException, NotAuthorizedException, BadRequestException {
		if (!(rDest instanceof PathResource)) {
			throw new ConflictException(this, "Cannot move to " + rDest);
		}
		ObjectPath target = ((PathResource) rDest).getPath().clone().append(name);
		if (rDest instanceof FolderReferenceResource && !getFactory().isTemporary(target)) {
			((FolderReferenceResource) rDest).store(name, getFile());
			FileUtils.deleteQuietly(getFile());
			getFactory().uncache(this);
			return;
		}
		File targetFile;
		if (rDest instanceof FolderReferenceResource) {
			targetFile = ((FolderReferenceResource) rDest).getTempFile(target);
		} else if (rDest instanceof FolderTempResource) {
			targetFile = new File(((FolderTempResource) rDest).getFile(), name);
		} else {
			throw new ConflictException(this, "Cannot move to " + target);
		}
		try {
			FileUtils.deleteQuietly(targetFile);
			FileUtils.moveFile(getFile(), targetFile);
		} catch (IOException e) {
			throw new ConflictException(this, "Could not move " + getFile() + " to " + targetFile);
		}
		getFactory().uncache(this);
		getFactory().cache(target, getFactory().create(target, targetFile));
	}

}
