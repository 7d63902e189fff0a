/*
 * Callback that gets each HistoryEvent a History sends to its registered listeners.
 */
package at.faw.alfresco.ezuno.common.history;

public interface HistoryListener {

	void event(HistoryEvent event);

}
