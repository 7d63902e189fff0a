/*
 * Contract for a navigable record of visited states. add stores a new item, previous and next move
 * a cursor through older and newer items, and listeners receive HistoryEvent notices.
 */
package at.faw.alfresco.ezuno.common.history;

import java.util.List;

public interface History<Item> {

	void add(Item item);

	Item latest();

	Item oldest();

	boolean hasPrevious();

	Item previous();

	boolean hasNext();

	Item next();

	boolean isEmpty();

	void clear();

	void addListener(HistoryListener listener);

	void removeListener(HistoryListener listener);

	List<Item> getItems(boolean ascending);

}
