/*
 * Supplies two fixed root-level entries, autorun.inf and an icon, built once in the constructor
 * from classpath files and kept in a map keyed by their lower-case path. load looks up a requested
 * path case-insensitively in that map, and loadRoot returns whichever of the two entries could be
 * created.
 */
package at.faw.alfresco.ezuno.integration.dav.impl;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.integration.dav.RemoteResourceFactory;
import at.faw.alfresco.ezuno.integration.dav.ResourceFactoryExtension;
import at.faw.alfresco.ezuno.integration.dav.StaticSystemResource;

import io.milton.resource.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

public class AutoRunResourceFactoryExtension implements ResourceFactoryExtension {

    protected static final String AUTORUN_PATH = "/autorun.inf";

    protected static final String ICON_PATH = "/ezuno.ico";

    private RemoteResourceFactory factory;

    private Map<String, Resource> resources;

    public AutoRunResourceFactoryExtension(RemoteResourceFactory factory) {
        this.factory = factory;
        this.resources = new HashMap<String, Resource>();

        // Resolved against the class; the leading slash makes the lookup absolute on the classpath
        // rather than relative to this package.
        ClassPathResource resource = new ClassPathResource("/templates/autorun.inf", getClass());
        resources.put(AUTORUN_PATH, create(resource, new ObjectPath(AUTORUN_PATH)));

        resource = new ClassPathResource("/themes/default/icons/ezuno.ico", getClass());
        resources.put(ICON_PATH, create(resource, new ObjectPath(ICON_PATH)));
    }

    /**
     * Returns null when the classpath entry can't be opened as a file, for example when it lives
     * inside a jar; that null is still stored in the map and filtered out by loadRoot.
     */
    protected Resource create(ClassPathResource resource, ObjectPath path) {
        try {
            return new StaticSystemResource(factory, resource.getFile(), path);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Resource load(ObjectPath path) {
        // Keys are stored in lower case, so /AUTORUN.INF and /autorun.inf find the same entry; any
        // other path returns null.
        String key = path.toPathString().toLowerCase();
        return resources.get(key);
    }

    @Override
    public List<Resource> loadRoot() {
        List<Resource> root = new ArrayList<Resource>();

        // Null entries from a failed create are left out, so the list holds zero, one or two
        // resources in a fixed order.
        Resource resource = resources.get(AUTORUN_PATH);
        if (resource != null) {
            root.add(resource);
        }

        resource = resources.get(ICON_PATH);
        if (resource != null) {
            root.add(resource);
        }

        return root;
    }

}
