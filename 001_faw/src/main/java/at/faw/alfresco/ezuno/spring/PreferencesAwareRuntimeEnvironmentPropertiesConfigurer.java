/*
 * Extends the environment-aware placeholder configurer so that values from Java Preferences nodes
 * replace loaded property values. afterPropertiesSet looks up an optional user node and an
 * optional system node from the configured paths. mergeProperties later builds the property set
 * the way its parent class does, then overwrites each key that a preference node also defines,
 * checking the user node before the system node. Preferences only replace keys that are already
 * present; they never add new ones.
 */
package at.faw.alfresco.ezuno.spring;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * PropertyPlaceholderConfigurer implementation that allows to replace properties
 * with values provided by Java's built in {@link java.util.prefs.Preferences} system.
 */
public class PreferencesAwareRuntimeEnvironmentPropertiesConfigurer extends RuntimeEnvironmentPropertiesConfigurer {
    private static Logger logger = LoggerFactory.getLogger(PreferencesAwareRuntimeEnvironmentPropertiesConfigurer.class);

    private String systemTreePath;
    private String userTreePath;

    private Preferences systemPrefs;
    private Preferences userPrefs;

    public void setSystemTreePath(String systemTreePath) {
        this.systemTreePath = systemTreePath;
    }

    public void setUserTreePath(String userTreePath) {
        this.userTreePath = userTreePath;
    }

    /**
     * {@inheritDoc}
     *
     * Fetches system and user nodes for preferences.
     */
    @Override
    public void afterPropertiesSet() {
        // Nodes are resolved once here and kept in fields, so mergeProperties must run after this
        // call; before it both fields are null and no replacement happens.
        systemPrefs = fetchSystemPreferences();
        userPrefs = fetchUserPreferences();
        super.afterPropertiesSet();
    }

    protected Preferences fetchSystemPreferences() {
        if (systemTreePath != null) {
            try {
                Preferences root = Preferences.systemRoot();
                // Checking that the node exists first keeps node() from creating a missing node; a
                // missing node yields null.
                if (!root.nodeExists(systemTreePath))
                    return null;

                return root.node(systemTreePath);
            } catch (Throwable e) {
                logger.info("Could not access preference node at " + systemTreePath + " caused by " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    protected Preferences fetchUserPreferences() {
        if (userTreePath != null) {
            try {
                Preferences root = Preferences.userRoot();
                if (!root.nodeExists(userTreePath))
                    return null;

                return root.node(userTreePath);
            } catch (Throwable e) {
                logger.info("Could not access preference node at " + userTreePath + " caused by " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    @Override
    protected Properties mergeProperties() throws IOException {
        Properties result = new Properties();
        // With local override, preferences replace file values before local properties merge in,
        // so local properties still win; otherwise preferences are applied last and win over both.
        if (this.localOverride) {
            // Load properties from file upfront, to let local properties override.
            loadProperties(result);

            replaceByPreferenceProperties(result);
        }

        if (this.localProperties != null) {
            for (Properties localProp : this.localProperties) {
                CollectionUtils.mergePropertiesIntoMap(localProp, result);
            }
        }

        if (!this.localOverride) {
            // Load properties from file afterwards, to let those properties override.
            loadProperties(result);

            replaceByPreferenceProperties(result);
        }
        return result;
    }

    protected void replaceByPreferenceProperties(Properties props) {
        if (userPrefs == null && systemPrefs == null) {
            return;
        }

        // Only keys already present are looked up, e.g. a preference 'db.url' changes 'db.url'
        // only if a loaded file or local property defines it.
        Enumeration<?> en = props.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = getPreferenceValue(key);
            if (value != null) {
                props.setProperty(key, value);
            }
        }

    }

    protected String getPreferenceValue(String key) {
        // first try using the user prefs.
        if (userPrefs != null) {
            // A user value hides the system value for the same key; null means the user node lacks
            // the key.
            String value = userPrefs.get(key, null);
            if (value != null) {
                return value;
            }
        }

        // next try using the system prefs.
        if (systemPrefs != null) {
            return systemPrefs.get(key, null);
        }

        // no value was found.
        return null;
    }
}
