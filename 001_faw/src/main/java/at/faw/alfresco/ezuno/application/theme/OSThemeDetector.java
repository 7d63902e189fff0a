package at.faw.alfresco.ezuno.application.theme;

import at.faw.application.support.Platform;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the dark mode and accent color chosen in the operating system. Windows is read from the
 * registry and Mac OS X from the global user defaults; on other platforms light mode and no accent
 * color are reported.
 */
public class OSThemeDetector {

	private static final Logger logger = LoggerFactory.getLogger(OSThemeDetector.class);

	private static final String WINDOWS_PERSONALIZE_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
	private static final String WINDOWS_LIGHT_THEME_VALUE = "AppsUseLightTheme";

	/**
	 * Mac OS X accent colors by the value of AppleAccentColor: -1 graphite, 0 red, 1 orange,
	 * 2 yellow, 3 green, 4 blue, 5 purple, 6 pink.
	 */
	private static final Color[] MAC_ACCENT_COLORS = {
			new Color(0x989898), new Color(0xE0383E), new Color(0xF7821B), new Color(0xFCB827),
			new Color(0x62BA46), new Color(0x007AFF), new Color(0x953D96), new Color(0xF74F9E) };

	private OSThemeDetector() {
	}

	public static boolean isDarkMode() {
		if (Platform.isWindows()) {
			// A missing value means the system predates dark mode, so it is light.
			if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, WINDOWS_PERSONALIZE_KEY, WINDOWS_LIGHT_THEME_VALUE)) {
				return Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, WINDOWS_PERSONALIZE_KEY, WINDOWS_LIGHT_THEME_VALUE) == 0;
			}
			return false;
		}
		if (Platform.isMacOSX()) {
			// AppleInterfaceStyle is only set (to "Dark") while dark mode is on.
			return "Dark".equalsIgnoreCase(readMacDefault("AppleInterfaceStyle"));
		}
		return false;
	}

	/**
	 * Returns null when not on Mac OS X or when no accent color is chosen (multicolor).
	 */
	public static Color getMacOSAccentColor() {
		if (!Platform.isMacOSX()) {
			return null;
		}
		String value = readMacDefault("AppleAccentColor");
		if (value == null) {
			return null;
		}
		try {
			int index = Integer.parseInt(value) + 1;
			return (index >= 0 && index < MAC_ACCENT_COLORS.length) ? MAC_ACCENT_COLORS[index] : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads a key of the global user defaults; null when the key is not set or cannot be read.
	 */
	private static String readMacDefault(String key) {
		try {
			Process process = new ProcessBuilder("defaults", "read", "-g", key).redirectErrorStream(true).start();
			String line;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				line = reader.readLine();
			}
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroy();
				return null;
			}
			return process.exitValue() == 0 ? StringUtils.trimToNull(line) : null;
		} catch (Exception e) {
			logger.debug("Failed to read user default " + key, e);
			return null;
		}
	}
}
