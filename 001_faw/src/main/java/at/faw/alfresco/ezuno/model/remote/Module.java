/*
 * Reads the module entry of a module info answer into its id, version and enabled flag; any other
 * properties of the entry are ignored.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Module metadata of ModuleInfo.json: {@code {"module":{"id":..,"version":..,"enabled":..}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Module extends JSONModel
{
    private String id;
    private String version;
    private boolean enabled;

    /**
     * With no other constructor, Jackson creates the module through this one and then fills it
     * through the setters.
     */
    public Module()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * A module read without the "enabled" flag counts as disabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
