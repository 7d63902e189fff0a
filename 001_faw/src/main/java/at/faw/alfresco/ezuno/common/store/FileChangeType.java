/*
 * Kinds of change a FileChange can carry; DefaultFileChangeAdapter produces only CREATE, DELETE
 * and MODIFY.
 */
package at.faw.alfresco.ezuno.common.store;

public enum FileChangeType {

	MODIFY,
	CREATE,
	DELETE,
	UNLOCK,
	LOCK
	
}
