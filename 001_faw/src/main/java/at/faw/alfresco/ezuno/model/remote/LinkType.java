/*
 * The two kinds of link target, a file or a folder.
 */
package at.faw.alfresco.ezuno.model.remote;

public enum LinkType {FILE, FOLDER}
