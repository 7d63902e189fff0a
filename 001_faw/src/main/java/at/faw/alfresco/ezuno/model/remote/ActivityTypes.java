/*
 * Constants for document library activity type strings, each kind given in a single-file and a
 * multi-file form, plus an enum listing the six kinds of activity.
 */
package at.faw.alfresco.ezuno.model.remote;

/**
 * Provides constants for the ActivityType.java
 *
 */
public abstract class ActivityTypes {

    /**
     * The strings come in pairs, a file- form and a files- form, one pair for each of added,
     * created, deleted, updated, downloaded and previewed.
     */
    public static final String FILE_ADDED = "org.alfresco.documentlibrary.file-added";
    public static final String FILES_ADDED = "org.alfresco.documentlibrary.files-added";
    public static final String FILE_CREATED = "org.alfresco.documentlibrary.file-created";
    public static final String FILES_CREATED = "org.alfresco.documentlibrary.files-created";
    public static final String FILE_DELETED = "org.alfresco.documentlibrary.file-deleted";
    public static final String FILES_DELETED = "org.alfresco.documentlibrary.files-deleted";
    public static final String FILE_UPDATED = "org.alfresco.documentlibrary.file-updated";
    public static final String FILES_UPDATED = "org.alfresco.documentlibrary.files-updated";
    public static final String FILE_DOWNLOADED = "org.alfresco.documentlibrary.file-downloaded";
    public static final String FILES_DOWNLOADED = "org.alfresco.documentlibrary.files-downloaded";
    public static final String FILE_PREVIEWED = "org.alfresco.documentlibrary.file-previewed";
    public static final String FILES_PREVIEWED = "org.alfresco.documentlibrary.files-previewed";

    /**
     * The values are declared in a different order from the string pairs above, so ordinal() does
     * not match their position there.
     */
    public enum ActivityType {
        CREATE, DELETE, UPDATE, ADD, PREVIEW, DOWNLOAD
    }

}
