/*
 * Downloads one document into a file named after it, inside the "download" child of the remote
 * service's temp container. The task itself is the progress monitor, with metrics sized from the
 * document's size. By default the downloaded file is marked read-only. On success, a non-null file
 * is handed to the subclass's `handleFile`.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.TargetOption;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoadDocumentTask extends FileMetricsProgressTask<File>
{

    private static final Logger logger = LoggerFactory.getLogger(LoadDocumentTask.class);

    /**
     * Name of the temp subcontainer that downloads are written to.
     */
    public static final String TEMP_FILE_CONTAINER = "download";

    private RemoteService       remoteService;

    private DocumentReference reference;

    /**
     * Defaults to true, so the download is marked read-only unless `setReadOnly(false)` is called
     * before the task runs.
     */
    private boolean readOnly = true;



    public LoadDocumentTask(RemoteService remoteService, DocumentReference reference)
    {
        this.remoteService = remoteService;
        this.reference = reference;
    }



    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }



    protected DocumentReference getReference()
    {
        return reference;
    }



    /**
     * `doInBackground` reads the field directly, so the download uses whatever reference was set
     * last, even if `getReference` is overridden.
     */
    protected void setReference(DocumentReference reference)
    {
        this.reference = reference;
    }



    protected RemoteService getRemoteService()
    {
        return remoteService;
    }



    @Override
    protected File doInBackground() throws Exception
    {
        RemoteService remoteService = getRemoteService();
        String fileName = reference.getName();
        // The target file is created before the download; the service may return a different file.
        File file = getFileContainer().getChildFileContainer().createFile(fileName);
        FileMetrics metrics = new FileMetrics(1, reference.getSize());
        // Resets the byte counter, so `next` computes fractions of this document's size.
        setMetrics(metrics);
        // `OVERWRITE_EXISTING` is passed so an earlier file with the same name is written over.
        // The returned file, which may be null, becomes the result.
        file = remoteService.downloadDocument(reference, file, TargetOption.OVERWRITE_EXISTING, this);
        if (file != null && readOnly) {
            // A failure to set read-only is only logged; the file is still returned.
            if (file.setReadOnly()) {
                logger.debug("File {} marked as readonly", file);
            } else {
                logger.warn("Unable to mark file {} as readonly", file);
            }
        }
        return file;
    }



    protected FileContainer getFileContainer()
    {
        // The container is resolved again on every call.
        return remoteService.getTempFileContainer().getChildFileContainer(TEMP_FILE_CONTAINER);
    }



    @Override
    protected void succeeded(File file)
    {
        // A null result skips `handleFile`.
        if (file != null)
        {
            handleFile(file);
        }
    }



    protected abstract void handleFile(File file);

}
