/*
 * Stand-in: the repository's module details, read from the module's module.properties (the repository host is not
 * served).
 */
package org.alfresco.service.cmr.module;

public interface ModuleDetails {

    String getId();

    /**
     * The version (module.version).
     */
    Object getVersion();

    ModuleInstallState getInstallState();
}
