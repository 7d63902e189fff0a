/*
 * Checks that a ResourceMap built for a chain of classes reads each class's bundle, earlier
 * classes overriding later ones, and falls back to the application's bundle. Keys come from the
 * ResourceChainChild, ResourceChainParent and application bundles.
 */
package at.faw.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.faw.alfresco.ezuno.application.GenericApplication;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ResourceMapTest {

    static class ResourceChainParent {
    }

    static class ResourceChainChild extends ResourceChainParent {
    }

    @Test
    void classChainOverridesParentsAndFallsBackToTheApplication() {
        // BaseApplication sets the root folder i18n: bundles are i18n/<SimpleName>.properties.
        ApplicationContext context = Application.getInstance(GenericApplication.class).getContext();
        ResourceMap map = context.getResourceMap(ResourceChainChild.class, ResourceChainParent.class);
        // shared is in both class bundles; the child comes first in the chain, so its value wins.
        assertEquals("child", map.getString("shared"));
        assertEquals("parent", map.getString("parentOnly"));
        // The arguments are formatted into the message pattern.
        assertEquals("Hello Ann, 3 new", map.getString("greeting", "Ann", 3));
        assertEquals(new Color(0xFF, 0x80, 0x00), map.getColor("color"));
        // A missing key gives null, with or without arguments.
        assertNull(map.getString("missing"));
        assertNull(map.getString("missing", 1));
        // Without the parent class in the chain its keys are not seen.
        assertNull(context.getResourceMap(ResourceChainChild.class).getString("parentOnly"));
        assertEquals("parent", context.getResourceMap(ResourceChainParent.class).getString("shared"));
        // The map built without classes reads only the application bundle.
        assertEquals("application", context.getResourceMap().getString("shared"));
    }
}
