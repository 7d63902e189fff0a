/*
 * The four kinds of change a Change can carry.
 */
package at.faw.alfresco.ezuno.sync;

public enum ChangeType {
	CREATE, DELETE, UPDATE, MOVE
}
