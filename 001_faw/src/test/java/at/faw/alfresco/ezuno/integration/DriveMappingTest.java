/*
 * Checks DriveMapping, which maps repository folders to drive names and keeps them in a
 * MapSetting. The mapping helper, also used by the DAV drive tests, gives the mapping a Settings
 * proxy that returns the given setting for every call. A second mapping on the same setting
 * therefore reads back what the first one wrote.
 */
package at.faw.alfresco.ezuno.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.config.MapSetting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class DriveMappingTest {

	/**
	 * A mapping kept in the given setting.
	 */
	public static DriveMapping mapping(MapSetting setting) {
		DriveMapping mapping = new DriveMapping();
		mapping.setSettings((Settings) Proxy.newProxyInstance(Settings.class.getClassLoader(), new Class<?>[] { Settings.class },
				(proxy, method, args) -> setting));
		return mapping;
	}

	@Test
	void namesMapToFoldersUniquelyAndPersistInTheSetting() {
		MapSetting setting = new MapSetting();
		DriveMapping mapping = mapping(setting);
		ObjectPath a = new ObjectPath("/Sites/a/documentLibrary");
		ObjectPath b = new ObjectPath("/Sites/b/documentLibrary");

		// The name is trimmed of surrounding blanks.
		assertEquals("Docs", mapping.add(a, " Docs "));
		// A name already taken gets the suffix (2).
		assertEquals("Docs (2)", mapping.add(b, "Docs"));
		assertEquals(a, mapping.get("Docs"));
		assertEquals("Docs (2)", mapping.get(b));
		// a folder is mapped once: a new name replaces the old one; separators leave the name
		assertEquals("x_y", mapping.add(a, "x/y"));
		assertNull(mapping.get("Docs"));
		assertEquals(Arrays.asList("Docs (2)", "x_y"), Arrays.asList(mapping.getAll().keySet().toArray()));

		// read back from the setting
		DriveMapping stored = mapping(setting);
		assertEquals(b, stored.get("Docs (2)"));
		assertTrue(stored.contains(a));
		assertTrue(stored.remove(a));
		// remove reports whether a mapping was there, so a second removal returns false.
		assertFalse(stored.remove(a));
		// The removal is written to the setting, so a fresh mapping no longer holds a.
		assertFalse(mapping(setting).contains(a));
	}
}
