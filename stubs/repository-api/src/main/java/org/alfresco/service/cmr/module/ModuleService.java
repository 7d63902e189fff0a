/*
 * Stand-in: the repository's module service, the member the module calls (the repository host is not served). The
 * implementation is org.alfresco.repo.standin.ModuleServiceImpl.
 */
package org.alfresco.service.cmr.module;

public interface ModuleService {

    /**
     * Null when no module with this id is installed.
     */
    ModuleDetails getModule(String moduleId);
}
