/*
 * Downloads several documents one after another into the "download" temp subcontainer, marking
 * each file read-only unless that is turned off. For each file, a `Runnable` that calls
 * `handleFile` is published, so files are handled during result processing in download order. The
 * metrics are replaced for every document, so progress shows the fraction of the current document,
 * not of the whole batch. The task has no result value.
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

public abstract class LoadDocumentsTask extends FileMetricsProgressTask<Void>
{
    private static final Logger       logger= LoggerFactory.getLogger(LoadDocumentsTask.class);

    public static final String TEMP_FILE_CONTAINER = "download";

    private RemoteService     remoteService;

    private DocumentReference[] references;
    
    /**
     * Defaults to true; call `setReadOnly(false)` before the task runs to keep files writable.
     */
    private boolean readOnly = true;



    public LoadDocumentsTask(RemoteService remoteService, DocumentReference... references)
    {
        this.remoteService = remoteService;
        this.references = references;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }


    protected RemoteService getRemoteService()
    {
        return remoteService;
    }



    @Override
    protected Void doInBackground() throws Exception
    {
        // If a download throws, the loop stops and later documents are not loaded. Files published
        // before that stay published.
        for (DocumentReference reference : references)
        {
            File file = load(reference);
            // Unlike `LoadDocumentTask`, a null file is also passed to `handleFile`.
            publish(new Runnable() {
              @Override
              public void run() {
                LoadDocumentsTask.this.handleFile(file);
              }
            });
        }
        return null;
    }

    protected File load(DocumentReference reference) throws Exception {
        RemoteService remoteService = getRemoteService();
        String fileName = reference.getName();
        File file = getFileContainer().getChildFileContainer().createFile(fileName);
        FileMetrics metrics = new FileMetrics(1, reference.getSize());
        // With documents of 100 and 300 bytes, progress reaches 1.0 after the first and then
        // starts again from 0 for the second.
        setMetrics(metrics);
        // Downloads go through the task itself as progress monitor, overwriting any existing file
        // of the same name.
        file = remoteService.downloadDocument(reference, file, TargetOption.OVERWRITE_EXISTING, this);
        if (file != null && readOnly) {
            // A failure to set read-only is only logged; the file is still published.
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
        // Same download subcontainer as `LoadDocumentTask`, resolved again on each call.
        return remoteService.getTempFileContainer().getChildFileContainer(TEMP_FILE_CONTAINER);
    }
    
    
    
    /**
     * Called once per document, in order, with the file the service returned, which may be null.
     */
    protected abstract void handleFile(File file);

}
