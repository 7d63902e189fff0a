/*
 * Downloads a single document and opens it with the given `FileOpener`. Errors while opening are
 * logged and are not passed on to the task's failure handling.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewDocumentTask extends LoadDocumentTask
{

    private static final Logger logger = LoggerFactory.getLogger(PreviewDocumentTask.class);

    private FileOpener          opener;



    public PreviewDocumentTask(RemoteService remoteService, DocumentReference reference, FileOpener opener)
    {
        super(remoteService, reference);
        this.opener = opener;
    }



    @Override
    protected void handleFile(File file)
    {
        try
        {
            // Catching `Throwable` keeps an opening error out of the application's exception
            // handling; it is only logged.
            opener.open(file);
        }
        catch (Throwable t)
        {
            logger.error("Error opening file for preview" +file, t);
        }
    }

}
