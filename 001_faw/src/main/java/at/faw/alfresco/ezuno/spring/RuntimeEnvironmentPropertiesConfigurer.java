/*
 * Picks one runtime environment and appends that environment's properties file to the shared
 * placeholder locations, so it is loaded last and overrides them. afterPropertiesSet checks the
 * configuration, falls back to a system property based key resolver, and resolves the environment
 * name and file. It then loads every listed environment's file and fails if any key exists in one
 * file but not in another. The properties merged during placeholder processing are captured for
 * later reading through getMergedProperties.
 */
package at.faw.alfresco.ezuno.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * PropertyPlaceholderConfigurer implementation that supports managing multiple environments.
 *
 * The runtime environment is determined by a {@link RuntimeEnvironmentKeyResolver}, which can be
 * set using the {@link #setKeyResolver} method; a system property based resolver is used otherwise.
 *
 * The default fallback environment is specified by using the {@link #setDefaultEnvironment}
 * property, as well as a valid environment list {@link #setEnvironments} so the property files
 * of all environments can be checked for matching keys, and the resource from which
 * this code should grab its base properties specified by using the {@link #setDefaultPropertyLocation}.
 *
 * Property configuration to be shared across all environments can be added
 * to the general <tt>locations</tt> property of this class.
 */
public class RuntimeEnvironmentPropertiesConfigurer extends PropertyPlaceholderConfigurer
        implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeEnvironmentPropertiesConfigurer.class);

    private String defaultEnvironment;
    private RuntimeEnvironmentKeyResolver keyResolver;
    /**
     * Starts empty, so with validation on an environment list must be set or the default
     * environment check fails.
     */
    private Set<String> environments = Collections.emptySet();
    private Resource defaultPropertyLocation;

    private Properties mergedProperties;
    private Resource[] locations;
    private boolean validateEnvironment = true;

    public void setValidateEnvironment(boolean validateEnvironment) {
        this.validateEnvironment = validateEnvironment;
    }

    @Override
    public void afterPropertiesSet() {
        if (validateEnvironment) {
            // Membership is case sensitive, and the default environment name is checked as given,
            // not lowercased.
            if (!environments.contains(defaultEnvironment)) {
                throw new AssertionError("Default environment '" + defaultEnvironment + "' not listed in environment list");
            }

            if (defaultPropertyLocation == null || !defaultPropertyLocation.exists()) {
                throw new AssertionError("Default property location '" + defaultPropertyLocation + "' does not exist");
            }

        }

        if (keyResolver == null) {
            keyResolver = new SystemPropertyRuntimeEnvironmentKeyResolver();
        }

        String environment = determineEnvironment();
        try {
            Resource propertiesLocation = createPropertiesResource(environment);
            // The setLocations override keeps earlier locations, so the environment file goes last
            // and its values override shared ones; ArrayUtils.add starts a one-element array when
            // no locations were set.
            setLocations(ArrayUtils.add(locations, propertiesLocation));

            // Runs for every configured environment, not only the active one, so each listed file
            // must be readable.
            validateProperties();
        } catch (IOException e) {
            throw new RuntimeException("Error creating/validating properties environment " + environment, e);
        }
    }

    @Override
    public void setLocations(Resource... locations) {
        // Keeping the array lets afterPropertiesSet append the environment file to whatever
        // locations were configured.
        this.locations = locations;
        super.setLocations(locations);
    }

    private boolean compareProperties(Resource resource1, Resource resource2) throws IOException {
        Properties props1 = new Properties();
        try (InputStream in1 = resource1.getInputStream()) {
            props1.load(in1);
        }

        Properties props2 = new Properties();
        try (InputStream in2 = resource2.getInputStream()) {
            props2.load(in2);
        }

        // Checks one direction only, keys of the first file missing from the second;
        // validateProperties calls it for both orders.
        Set<Object> outerKeys = props1.keySet();
        boolean missingKeys = false;

        for (Object keyObj : outerKeys) {
            String key = (String) keyObj;
            if (!props2.containsKey(key)) {
                missingKeys = true;
                logger.error("Property file mismatch: {} contains key '{}', missing from {}", resource1, key, resource2);
            }
        }

        // True means at least one key was missing, not that the files match.
        return missingKeys;
    }

    private Resource createPropertiesResource(String environment) throws IOException {
        String path = keyResolver.resolveRuntimeEnvironmentPath();
        // Lowercasing maps any casing to one file, e.g. 'PROD' becomes 'prod.properties'.
        String fileName = environment.toLowerCase() + ".properties";
        if (path != null) {
            // The path is concatenated directly, so it must end with a separator, e.g. '/etc/app/'
            // gives '/etc/app/prod.properties'.
            return new FileSystemResource(path + fileName);
        }
        // Without a path, the file is resolved beside the default property location.
        return defaultPropertyLocation.createRelative(fileName);
    }

    private String determineEnvironment() {
        String environment = keyResolver.resolveRuntimeEnvironmentKey();
        // With no key the default environment is returned unchanged; a resolved key is lowercased.
        if (environment == null) {
            logger.info("Unable to determine runtime environment, using default environment '{}'", defaultEnvironment);
            return defaultEnvironment;
        }
        return environment.toLowerCase();
    }

    public void setDefaultEnvironment(String defaultEnvironment) {
        this.defaultEnvironment = defaultEnvironment;
    }

    public void setDefaultPropertyLocation(Resource defaultPropertyLocation) {
        this.defaultPropertyLocation = defaultPropertyLocation;
    }

    public void setEnvironments(Set<String> environments) {
        this.environments = environments;
    }

    public void setKeyResolver(RuntimeEnvironmentKeyResolver keyResolver) {
        this.keyResolver = keyResolver;
    }

    private void validateProperties() throws IOException {
        boolean missingKeys = false;

        // Every ordered pair of distinct environments is compared, e.g. three environments give
        // six comparisons, so a key missing from any file is reported; results are OR-ed so all
        // mismatches are logged before failing.
        for (String envOuter : environments) {
            for (String envInner : environments) {
                if (!envOuter.equals(envInner)) {
                    Resource resource1 = createPropertiesResource(envOuter);
                    Resource resource2 = createPropertiesResource(envInner);

                    missingKeys |= compareProperties(resource1, resource2);
                }
            }
        }

        if (missingKeys) {
            throw new AssertionError("Missing runtime properties keys (log entries above have details)");
        }
    }

    @Override
    protected void convertProperties(Properties props) {
        super.convertProperties(props);
        // Keeps the converted properties so getMergedProperties can return them; it returns null
        // until placeholder processing has run.
        mergedProperties = props;
    }

    public Properties getMergedProperties() {
        return mergedProperties;
    }

    public void setMergedProperties(Properties mergedProperties) {
        this.mergedProperties = mergedProperties;
    }
}
