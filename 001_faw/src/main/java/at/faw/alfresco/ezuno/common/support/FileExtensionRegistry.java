/*
 * Maps lowercased file-name extensions to values, so File and String lookups for the same
 * extension share one entry. Registering an extension again replaces its earlier value.
 */
package at.faw.alfresco.ezuno.common.support;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileExtensionRegistry<T> {

	private Map<String, T> extensionMap = new HashMap<String, T>();

	public void register(File file, T value) {
		register(file.getName(), value);
	}

	public void register(String fileName, T value) {
		String extension = getExtension(fileName);
		extensionMap.put(extension, value);
	}

	public void unregister(File file) {
		unregister(file.getName());
	}

	public void unregister(String fileName) {
		String extension = getExtension(fileName);
		extensionMap.remove(extension);
	}

	public T getRegisteredValue(String fileName) {
		String extension = getExtension(fileName);
		return extensionMap.get(extension);
	}

	public boolean hasRegisteredValue(String fileName) {
		String extension = getExtension(fileName);
		return extensionMap.containsKey(extension);
	}

	/**
	 * Extensions are lowercased, so Report.PDF and x.pdf share one key. A null name, or a name
	 * without an extension, gives an empty key, so all such names share a single entry.
	 */
	protected String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		return StringUtils.lowerCase(FilenameUtils.getExtension(fileName));
	}

	public boolean hasRegisteredValues() {
		return !extensionMap.isEmpty();
	}
}
