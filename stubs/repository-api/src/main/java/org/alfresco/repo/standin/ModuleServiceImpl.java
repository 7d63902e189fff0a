/*
 * Stand-in: the repository's module service (the repository host is not served): the installed modules are those
 * whose alfresco/module/<id>/module.properties is on the class path (module.id, module.version).
 */
package org.alfresco.repo.standin;

import java.io.InputStream;
import java.util.Properties;

import org.alfresco.service.cmr.module.ModuleDetails;
import org.alfresco.service.cmr.module.ModuleInstallState;
import org.alfresco.service.cmr.module.ModuleService;
import org.springframework.core.io.ClassPathResource;

public class ModuleServiceImpl implements ModuleService {

    @Override
    public ModuleDetails getModule(String moduleId) {
        ClassPathResource resource = new ClassPathResource("alfresco/module/" + moduleId + "/module.properties");
        if (!resource.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = resource.getInputStream()) {
            properties.load(in);
        } catch (Exception e) {
            return null;
        }
        String id = properties.getProperty("module.id", moduleId);
        String version = properties.getProperty("module.version", "0");
        return new ModuleDetails() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Object getVersion() {
                return version;
            }

            @Override
            public ModuleInstallState getInstallState() {
                return ModuleInstallState.INSTALLED;
            }
        };
    }
}
