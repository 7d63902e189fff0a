/*
 * Answers configuration id, name and version straight from Settings on each call: the id is the
 * active profile, and name and version come from the config title and version settings.
 */
package at.faw.alfresco.ezuno.application.descriptor;

import at.faw.alfresco.ezuno.application.config.Settings;

public class ConfigurationDescriptorImpl implements ConfigurationDescriptor {

    private Settings settings;

    public ConfigurationDescriptorImpl(Settings settings) {
        this.settings = settings;
    }

    @Override
    public String getId() {
        return settings.getProfile();
    }

    @Override
    public String getName() {
        return settings.getSetting("setting.config.title").getValue();
    }

    @Override
    public String getVersion() {
        return settings.getSetting("setting.config.version").getValue();
    }
}
