package at.faw.alfresco.ezuno.spring;

/**
 * Resolves the key used for determining the environment the
 * application is running into as well as the property resource path.
 */
public interface RuntimeEnvironmentKeyResolver {
    /**
     * Returns null when the environment is unknown, and the default environment is used instead.
     */
    String resolveRuntimeEnvironmentKey();
    /**
     * A non-null path is prefixed directly to the file name, so it needs a trailing separator.
     * Null means the file is resolved next to the default property location.
     */
    String resolveRuntimeEnvironmentPath();
}
