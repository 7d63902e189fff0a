/*
 * Exposes a single file on the local file system as a read-only WebDAV resource at a given path.
 * Its name comes from the last segment of that path rather than from the file name, while the
 * modified date, length and MIME type are read from the file on each call. sendContent streams the
 * file to the client, writing only the requested byte range when one is given, and maps read
 * failures onto the exceptions milton expects.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.common.RangeUtils;
import io.milton.common.ReadingException;
import io.milton.common.WritingException;
import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.resource.GetableResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static system resources backed by a file, such as the autorun.inf file in the drive root or the
 * drive icon
 */
public class StaticSystemResource extends SystemResource implements GetableResource {

    /**
     * Read again on every metadata call and every download, so changes to the file on disk show up
     * without recreating the resource.
     */
    private File file;

    public StaticSystemResource(RemoteResourceFactory factory, File file, ObjectPath path) {
        super(factory, path);
        this.file = file;
    }

    protected File getFile() {
        return file;
    }

    @Override
    public String getUniqueId() {
        // File.hashCode is derived from the path, so two resources for the same file path share an
        // id.
        return String.valueOf(file.hashCode());
    }

    @Override
    public String getName() {
        // For example, a path of /autorun.inf yields the name autorun.inf, whatever the backing
        // file is called.
        return getPath().getLastSegment();
    }

    @Override
    public Date getModifiedDate() {
        // File.lastModified returns 0 for a missing file, which gives the epoch date rather than
        // an error.
        return new Date(getFile().lastModified());
    }

    @Override
    public Date getCreateDate() {
        return null;
    }

    @Override
    public Long getMaxAgeSeconds(Auth auth) {
        // Clients may cache the content for 60 seconds.
        return 60L;
    }

    @Override
    public String getContentType(String accepts) {
        return MimeTypeSupport.getMIMEType(getFile());
    }

    @Override
    public Long getContentLength() {
        // File.length returns 0 when the file doesn't exist.
        return getFile().length();
    }

    @Override
    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType)
            throws IOException, NotAuthorizedException, BadRequestException, NotFoundException {
        InputStream in = null;
        try {
            in = FileUtils.openInputStream(getFile());
            if (range != null) {
                // RangeUtils copies only the bytes of the requested range, for clients asking for
                // part of the file.
                RangeUtils.writeRange(in, range, out);
            } else {
                IOUtils.copy(in, out);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            // A missing file becomes a not-found response rather than a generic IO failure.
            throw new NotFoundException("Could not find content");
        } catch (ReadingException e) {
            // milton's reading and writing exceptions are wrapped so the method only throws its
            // declared IOException type for stream failures.
            throw new IOException(e);
        } catch (WritingException e) {
            throw new IOException(e);
        } finally {
            // Runs on every path, including the FileNotFoundException path where the stream may
            // still be null.
            IOUtils.closeQuietly(in);
        }
    }

}
