/*
 * Kinds of history change sent to HistoryListener: add, step back, step forward, clear.
 */
package at.faw.alfresco.ezuno.common.history;

public enum HistoryEvent {
	ADDED, PREVIOUS, NEXT, CLEARED
}
