/*
 * FULL or DIFF; the worker in SyncImpl always asks for DIFF.
 */
package at.faw.alfresco.ezuno.sync;

public enum SyncType {
	FULL, DIFF
}
