/*
 * Directions a sync can be given; SyncImpl passes its value to subclasses through getDirection.
 */
package at.faw.alfresco.ezuno.sync;

public enum SyncDirection {
    DOWNSTREAM, UPSTREAM, BIDRECTIONAL
}
