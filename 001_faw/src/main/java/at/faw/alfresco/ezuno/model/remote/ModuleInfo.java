/*
 * Wraps module metadata for a JSON model; getModule creates an empty Module when none was set, so
 * isEnabled never dereferences null.
 */
package at.faw.alfresco.ezuno.model.remote;

/**
 * Models ModuleInfo.json
 */
public class ModuleInfo extends JSONModel
{
    /** Module Metadata. */
    private Module module;

    public void setModule(Module module)
    {
        this.module = module;
    }

    public Module getModule()
    {
        if(module == null)
        {
            // The new instance is stored, so later calls return the same object.
            module = new Module();
        }

        return module;
    }

    public boolean isEnabled()
    {
        return getModule().isEnabled();
    }
}
