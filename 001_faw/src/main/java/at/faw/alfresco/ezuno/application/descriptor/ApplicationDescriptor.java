/*
 * Extends the environment description with vendor identity, admin password, exit approval,
 * environment type and the active configuration's descriptor.
 */
package at.faw.alfresco.ezuno.application.descriptor;

public interface ApplicationDescriptor extends EnvironmentDescriptor {

    public String getVendorId();

    public String getVendorName();

    public String getAdminPassword();

    public boolean isApproveExit();

    public EnvironmentType getEnvironmentType();

    public ConfigurationDescriptor getConfigurationDescriptor();
}
