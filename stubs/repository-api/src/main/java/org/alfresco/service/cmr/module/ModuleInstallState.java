/*
 * Stand-in: the repository's module install states (the repository host is not served).
 */
package org.alfresco.service.cmr.module;

public enum ModuleInstallState {
    UNKNOWN, INSTALLED, DISABLED, UNINSTALLED
}
