/*
 * Implements the application descriptor as a Spring bean. Id, name, version and vendor fields are
 * injected plainly, while the admin password, exit approval and environment type are read from the
 * injected Settings on each call. After injection, afterPropertiesSet builds a
 * ConfigurationDescriptorImpl over the same Settings unless one was injected, so setSettings must
 * have run before the container calls it.
 */
package at.faw.alfresco.ezuno.application.descriptor;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ApplicationDescriptorImpl implements ApplicationDescriptor, InitializingBean {

    private static final Logger       logger = LoggerFactory.getLogger(ApplicationDescriptorImpl.class);

    private Settings                 settings;
    private ConfigurationDescriptor configurationDescriptor;

    private String                 id;
    private String                 name;
    private String                 version;
    private String                 vendorName;
    private String                 vendorId;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    @Override
    public String getAdminPassword() {
        // Read from the settings on every call, so a changed setting shows up without rebuilding
        // the descriptor.
        return getSettings().getSetting("setting.application.system.admin.password").getValue();
    }

    @Override
    public boolean isApproveExit() {
        // True only when the exit-approval setting itself reports true.
        return getSettings().getSetting("setting.application.system.admin.exit.approve").isTrue();
    }

    @Override
    public EnvironmentType getEnvironmentType() {
        Setting setting = settings.getSetting("setting.config.type");
        try {
            // Converts the setting's value to an enum constant. Any exception thrown by that
            // conversion is logged with the raw value and turned into PRODUCTION, so the caller
            // always gets a constant.
            return setting.getValue(EnvironmentType.class);
        } catch (Exception e) {
            logger.warn("Unknown environment type " + setting.getValue());
            return EnvironmentType.PRODUCTION;
        }
    }

    public void setConfigurationDescriptor(ConfigurationDescriptor configurationDescriptor) {
        this.configurationDescriptor = configurationDescriptor;
    }

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor() {
        return configurationDescriptor;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Settings settings = getSettings();
        // An injected descriptor wins; only when none was set is a default built from the
        // settings, which then answers id, name and version from them.
        if (configurationDescriptor == null) {
            configurationDescriptor = new ConfigurationDescriptorImpl(settings);
        }
    }

    /**
     * Marked as required; these settings back every setting-based getter and the default
     * configuration descriptor.
     */
    @Required
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    protected Settings getSettings() {
        return settings;
    }

}
