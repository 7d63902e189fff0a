/*
 * Common id, name and version contract shared by the application and configuration descriptors.
 */
package at.faw.alfresco.ezuno.application.descriptor;

public interface EnvironmentDescriptor {

    public String getId();

    public String getName();

    public String getVersion();
}
