/*
 * Adds one aspect, with the given properties, to each element reference through the remote
 * service. Each call's returned reference is published as a result, and progress is reported after
 * each element. The task has no result value.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class AddAspectTask extends ApplicationTask<Void, ElementReference>
{

    private RemoteService       remoteService;
    private ElementReference[]  references;
    private String              aspect;
    private Map<String, Object> properties;



    public AddAspectTask(RemoteService remoteService, String aspect, Map<String, Object> properties, ElementReference... references)
    {
        this.remoteService = remoteService;
        this.aspect = aspect;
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
        // An empty or null reference array, or a null aspect, ends the task without any remote
        // call or progress. The properties are not checked, so null properties are passed to the
        // service unchanged.
        if (ArrayUtils.isEmpty(references) || (aspect == null))
        {
            return null;
        }
        for (int i = 0; i < references.length; i++)
        {
            ElementReference reference = references[i];
            // The reference returned by the service is published in place of the one passed in.
            reference = remoteService.addAspect(reference, aspect, properties);
            publish(reference);
            // With 3 references the calls pass 1, 2 and 3, so the last step reports 3 of 3.
            setProgress(i + 1, 0, references.length);
        }
        return null;
    }
}
