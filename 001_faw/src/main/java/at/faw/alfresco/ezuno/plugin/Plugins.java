package at.faw.alfresco.ezuno.plugin;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Where plug-ins are found. A plug-in is a Spring context file named {@code *-plugin.xml}; the
 * application loads the plug-ins of the plug-in folder (system property
 * {@value #PROPERTY_PLUGIN_FOLDER}, by default {@code .ezuno/plugins} in the user's home) together
 * with its own context, and plug-ins that come on the class path under {@code plugins/}.
 */
public abstract class Plugins {

	public static final String PROPERTY_PLUGIN_FOLDER = "ezuno.plugin.folder";

	public static final String PLUGIN_FILE_PATTERN = "*-plugin.xml";

	/**
	 * @return the folder that plug-ins are installed into.
	 */
	public static File getPluginFolder() {
		String folder = StringUtils.trimToNull(System.getProperty(PROPERTY_PLUGIN_FOLDER));
		if (folder != null) {
			return new File(folder);
		}
		return new File(new File(System.getProperty("user.home"), ".ezuno"), "plugins");
	}

	/**
	 * @param classpath
	 *        true for the plug-ins on the class path, false for those in the plug-in folder.
	 * @return a Spring resource pattern whose last segment matches the plug-in files, e.g.
	 *         "file:/home/u/.ezuno/plugins/*-plugin.xml".
	 */
	public static String getPluginScanPattern(boolean classpath) {
		if (classpath) {
			return "classpath*:plugins/" + PLUGIN_FILE_PATTERN;
		}
		String folder = FilenameUtils.separatorsToUnix(getPluginFolder().getAbsolutePath());
		return "file:" + StringUtils.appendIfMissing(folder, "/") + PLUGIN_FILE_PATTERN;
	}
}
