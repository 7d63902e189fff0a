package at.faw.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates and caches the {@link ResourceMap}s of an application.
 * <p>
 * Each class has one resource bundle. By default its name is
 * {@code <package>/<resourceFolder>/<SimpleName>}, with the resource folder "resources". When a
 * resource root folder is set, bundles are looked up by simple class name in that folder instead:
 * {@code <rootFolder>/<resourceFolder>/<SimpleName>} (an empty resource folder is left out, so
 * root "i18n" and folder "" give {@code i18n/<SimpleName>.properties}).
 * <p>
 * The map of a class chain ({@link #getResourceMap(Class, Class)}) has the bundles of the classes
 * from the start class up to the stop class, the start class first; its parent is the
 * application's map, which has the bundles of the application class and its superclasses up to
 * {@link Application}.
 */
public class ResourceManager {

    private final ApplicationContext context;
    private final Map<String, ResourceMap> resourceMaps = new ConcurrentHashMap<>();
    private String resourceFolder = "resources";
    private String resourceRootFolder;
    private ResourceMap applicationResourceMap;

    protected ResourceManager(ApplicationContext context) {
        this.context = context;
    }

    protected final ApplicationContext getContext() {
        return context;
    }

    /**
     * Sets the folder of the bundles; maps created before are dropped.
     *
     * @param resourceFolder the folder, empty for none
     */
    public synchronized void setResourceFolder(String resourceFolder) {
        this.resourceFolder = StringUtils.defaultString(resourceFolder);
        clear();
    }

    /**
     * Sets a root folder for all bundles, which are then named by simple class name; maps created
     * before are dropped.
     *
     * @param resourceRootFolder the root folder on the class path, null for per-package bundles
     */
    public synchronized void setResourceRootFolder(String resourceRootFolder) {
        this.resourceRootFolder = StringUtils.strip(resourceRootFolder, "/");
        clear();
    }

    private void clear() {
        applicationResourceMap = null;
        resourceMaps.clear();
    }

    /**
     * @return the resource map of the application
     */
    public synchronized ResourceMap getResourceMap() {
        if (applicationResourceMap == null) {
            Class<?> applicationClass = context.getApplicationClass();
            if (applicationClass == null) {
                applicationClass = Application.class;
            }
            List<String> bundleNames = new ArrayList<>();
            for (Class<?> c = applicationClass; c != null; c = c.getSuperclass()) {
                addBundleName(bundleNames, c);
                if (c == Application.class) {
                    break;
                }
            }
            applicationResourceMap = new ResourceMap(null, applicationClass.getClassLoader(), bundleNames);
        }
        return applicationResourceMap;
    }

    /**
     * @return the resource map of the class alone, chained to the application's map
     */
    public ResourceMap getResourceMap(Class<?> cls) {
        return getResourceMap(cls, cls);
    }

    /**
     * Returns the resource map of the classes from {@code startClass} up to {@code stopClass}
     * (both included), chained to the application's map. If {@code stopClass} is no superclass of
     * {@code startClass}, all superclasses are included.
     */
    public ResourceMap getResourceMap(Class<?> startClass, Class<?> stopClass) {
        if (startClass == null || stopClass == null) {
            throw new IllegalArgumentException("null class");
        }
        String key = startClass.getName() + "/" + stopClass.getName();
        ResourceMap map = resourceMaps.get(key);
        if (map == null) {
            List<String> bundleNames = new ArrayList<>();
            for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
                addBundleName(bundleNames, c);
                if (c == stopClass) {
                    break;
                }
            }
            map = new ResourceMap(getResourceMap(), startClass.getClassLoader(), bundleNames);
            ResourceMap previous = resourceMaps.putIfAbsent(key, map);
            if (previous != null) {
                map = previous;
            }
        }
        return map;
    }

    private void addBundleName(List<String> bundleNames, Class<?> cls) {
        String name = getClassBundleName(cls);
        if (name != null && !bundleNames.contains(name)) {
            bundleNames.add(name);
        }
    }

    /**
     * Returns the bundle name (a class path resource name without ".properties") of a class, or
     * null for a class without a simple name (anonymous classes).
     */
    protected String getClassBundleName(Class<?> cls) {
        String simpleName = cls.getSimpleName();
        if (simpleName.isEmpty() || cls.isArray()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (resourceRootFolder != null) {
            if (!resourceRootFolder.isEmpty()) {
                sb.append(resourceRootFolder).append('/');
            }
        } else {
            String packageName = cls.getPackageName();
            if (!packageName.isEmpty()) {
                sb.append(packageName.replace('.', '/')).append('/');
            }
        }
        String folder = StringUtils.strip(resourceFolder, "/");
        if (StringUtils.isNotEmpty(folder)) {
            sb.append(folder).append('/');
        }
        return sb.append(simpleName).toString();
    }
}
