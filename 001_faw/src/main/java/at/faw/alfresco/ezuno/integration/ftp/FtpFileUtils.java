package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import org.apache.commons.lang3.StringUtils;

/**
 * Path handling of the FTP drive.
 */
public final class FtpFileUtils {

	private static final String HOME = "~";

	private FtpFileUtils() {
	}

	/**
	 * Resolves a name given by an FTP client against the root and the current directory. A name
	 * starting with "/" starts at the root, any other at the current directory (which is taken as
	 * a path below the root, like the root's own path). "." is skipped, ".." goes up one level but
	 * never above the root, "~" goes back to the root; backslashes count as "/". Example: root "/",
	 * current "/a/b", name "../c/./d" gives "/a/c/d".
	 *
	 * @param rootDir the path of the root
	 * @param currDir the current directory, null or blank for the root
	 * @param fileName the name sent by the client
	 * @param caseInsensitive unused: names are matched by the repository
	 * @return the path, always at or below the root
	 */
	public static ObjectPath getPhysicalName(String rootDir, String currDir, String fileName, boolean caseInsensitive) {
		ObjectPath root = new ObjectPath(rootDir);
		String name = StringUtils.replace(StringUtils.defaultString(fileName), "\\", ObjectPath.DEFAULT_SEPARATOR);
		ObjectPath result = ObjectPath.copy(root);
		if (!name.startsWith(ObjectPath.DEFAULT_SEPARATOR)) {
			// The current directory is a path on the drive, which starts at the root
			ObjectPath current = new ObjectPath(currDir);
			if (!root.isRoot() && root.isRootOf(current)) {
				current = current.pathAfter(root.getSegmentCount() - 1);
			}
			result = append(root, result, current);
		}
		return append(root, result, new ObjectPath(name));
	}

	private static ObjectPath append(ObjectPath root, ObjectPath result, ObjectPath relative) {
		for (String segment : relative.getSegments()) {
			if (segment.isEmpty() || ObjectPath.SEG_CURRENT.equals(segment)) {
				continue;
			} else if (ObjectPath.SEG_PARENT.equals(segment)) {
				if (result.getSegmentCount() > root.getSegmentCount()) {
					result.removeTail();
				}
			} else if (HOME.equals(segment)) {
				result = ObjectPath.copy(root);
			} else {
				result.append(segment);
			}
		}
		return result;
	}
}
