package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.service.RepositoryService;

/**
 * Repository feature set.
 * 
 */
public class RepositoryFeatures
{
    /** Linking available flag. */
    private boolean linkingAvailable;
    /** Email available flag. */
    private boolean emailIntegrationAvailable;
    
    /**
     * @param service RepositoryService instance.
     */
    public RepositoryFeatures(RepositoryService service)
    {
        // Both flags are probed once at construction; later model changes are not reflected. Ids
        // follow the Alfresco CMIS prefixes: I: for an item type, P: for an aspect.
        linkingAvailable = service.isTypeAvailable("I:app:filelink");
        emailIntegrationAvailable = service.isTypeAvailable("P:aeim:configuration");
    }

    /**
     * @return boolean
     */
    public boolean isLinkingAvailable()
    {
        return linkingAvailable;
    }

    /**
     * @return the emailIntegrationAvailable
     */
    public boolean isEmailIntegrationAvailable()
    {
        return emailIntegrationAvailable;
    }    
    
    
}
