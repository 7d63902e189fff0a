package at.faw.alfresco.ezuno.spring;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the runtime environment and the property path from system properties, by default
 * "runtime.environment" (e.g. -Druntime.environment=test) and "runtime.environment.path".
 */
public class SystemPropertyRuntimeEnvironmentKeyResolver implements RuntimeEnvironmentKeyResolver {
    public static final String DEFAULT_KEY_PROPERTY = "runtime.environment";
    public static final String DEFAULT_PATH_PROPERTY = "runtime.environment.path";

    private final String keyProperty;
    private final String pathProperty;

    public SystemPropertyRuntimeEnvironmentKeyResolver() {
        this(DEFAULT_KEY_PROPERTY, DEFAULT_PATH_PROPERTY);
    }

    public SystemPropertyRuntimeEnvironmentKeyResolver(String keyProperty, String pathProperty) {
        this.keyProperty = keyProperty;
        this.pathProperty = pathProperty;
    }

    @Override
    public String resolveRuntimeEnvironmentKey() {
        // Unset or blank gives null, so the configurer falls back to its default environment.
        return StringUtils.trimToNull(System.getProperty(keyProperty));
    }

    @Override
    public String resolveRuntimeEnvironmentPath() {
        String path = StringUtils.trimToNull(System.getProperty(pathProperty));
        // The configurer prefixes the path directly to the file name, so a separator is ensured.
        if (path != null && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + "/";
        }
        return path;
    }
}
