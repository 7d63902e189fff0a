/*
 * Splits and builds object ids of the form plainId;version, where the version is whatever follows
 * the last semicolon.
 */
package at.faw.alfresco.ezuno.model.remote;

import org.apache.commons.lang3.StringUtils;

public class ElementIdUtil {

    /**
     * Example: updateVersion("abc;1.0", "2.0") strips the id to abc and returns abc;2.0, while a
     * blank version returns just abc.
     */
    public static String updateVersion(String objectId, String version) {
        return createIdWithVersion(extractPlainId(objectId), version);
    }

    public static String extractPlainId(String objectId) {
        if (objectId == null) {
            return null;
        }
        // Surrounding whitespace is trimmed before splitting; the split is at the last semicolon,
        // so a;b;1.0 yields the plain id a;b.
        objectId = StringUtils.trim(objectId);
        if (StringUtils.contains(objectId, ";")) {
            return StringUtils.substringBeforeLast(objectId, ";");
        }
        return objectId;
    }

    public static String extractVersion(String objectId) {
        if (objectId == null) {
            return null;
        }
        // Splitting at the last semicolon, a;b;1.0 gives the version 1.0, and an id with no
        // semicolon gives null.
        objectId = StringUtils.trim(objectId);
        if (StringUtils.contains(objectId, ";")) {
            return StringUtils.substringAfterLast(objectId, ";");
        }
        return null;
    }

    public static String createIdWithVersion(String objectId, String objectVersion) {
        StringBuilder sb = new StringBuilder();
        // A null objectId is appended as the text null, so createIdWithVersion(null, "1.0")
        // returns null;1.0.
        sb.append(objectId);
        if (StringUtils.isNotBlank(objectVersion)) {
            sb.append(";");
            sb.append(objectVersion);
        }
        return sb.toString();
    }

}
