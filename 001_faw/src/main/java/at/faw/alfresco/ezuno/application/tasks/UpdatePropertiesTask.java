/*
 * Applies one property map to each element reference through the remote service. Each returned
 * reference is published, and progress is reported after each update. The task has no result
 * value.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

public class UpdatePropertiesTask extends ApplicationTask<Void, ElementReference>
{

    private RemoteService       remoteService;
    private ElementReference[]  references;
    private Map<String, Object> properties;



    public UpdatePropertiesTask(RemoteService remoteService, Map<String, Object> properties, ElementReference... references)
    {
        this.remoteService = remoteService;
        this.properties = properties;
        this.references = references;
    }

    protected ElementReference[] getReferences()
    {
        return references;
    }



    protected RemoteService getRemoteService()
    {
        return remoteService;
    }



    protected Map<String, Object> getProperties()
    {
        return properties;
    }



    @Override
    protected Void doInBackground() throws Exception
    {
        ElementReference[] references = getReferences();
        Map<String, Object> properties = getProperties();
        // Unlike `AddAspectTask`, a null or empty property map also ends the task without any
        // remote call.
        if (ArrayUtils.isEmpty(references) || MapUtils.isEmpty(properties))
        {
            return null;
        }
        for (int i = 0; i < references.length; i++)
        {
            ElementReference reference = references[i];
            // The reference returned by the service is published in place of the one passed in.
            reference = remoteService.updateProperties(reference, properties);
            publish(reference);
            // With 3 references the calls pass 1, 2 and 3.
            setProgress(i + 1, 0, references.length);
        }
        return null;
    }
}
