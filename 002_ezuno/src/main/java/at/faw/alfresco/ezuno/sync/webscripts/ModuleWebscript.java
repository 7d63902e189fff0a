/*
 * Web script that reports the id, version and enabled flag of the module registered as ezuno-repo,
 * all as strings in the model. When the module service does not know that id, the model stays
 * empty.
 */
package at.faw.alfresco.ezuno.sync.webscripts;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.module.ModuleDetails;
import org.alfresco.service.cmr.module.ModuleInstallState;
import org.alfresco.service.cmr.module.ModuleService;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * A webscript that returns the id, version and enabled state of the repository module.
 */
public class ModuleWebscript extends DeclarativeWebScript implements InitializingBean
{
    public static final String MODULE_ID = "ezuno-repo";

    private ModuleService moduleService;

    public void setModuleService(ModuleService moduleService)
    {
        this.moduleService = moduleService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest request, Status status, Cache cache)
    {
        // The lookup uses the fixed MODULE_ID, so nothing in the request affects the answer.
        ModuleDetails module = moduleService.getModule(MODULE_ID);

        Map<String, Object> model = new HashMap<String, Object>();

        if (module != null)
        {
            model.put("id", module.getId());
            // The version is converted to its string form so the template receives plain text.
            model.put("version", module.getVersion().toString());
            ModuleInstallState state = module.getInstallState();
            // Only INSTALLED and UNKNOWN count as enabled; every other install state reports
            // false.
            boolean enabled = (state == ModuleInstallState.INSTALLED || state == ModuleInstallState.UNKNOWN);
            model.put("enabled", String.valueOf(enabled));
        }

        return model;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "moduleService", moduleService);
    }
}
