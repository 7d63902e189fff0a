/*
 * Four named states of a sync.
 */
package at.faw.alfresco.ezuno.sync;

public enum SyncState {
    UNDEFINED, SYNCED, CHANGED, VALIDATING
}
