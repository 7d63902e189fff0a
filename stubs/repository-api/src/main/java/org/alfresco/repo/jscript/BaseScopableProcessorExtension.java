/*
 * Stand-in: base of objects the repository's script processor exposes to scripts under an extension name (the
 * repository host is not served).
 */
package org.alfresco.repo.jscript;

public class BaseScopableProcessorExtension {

    private String extensionName;

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }
}
