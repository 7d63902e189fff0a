package at.faw.alfresco.ezuno.common.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A History of state-objects (url, ...) of an application. This object
 * abstracts the management of a history of page-call or other state-objects.
 * 
 */
public class BoundedHistory<Item> implements History<Item> {

	/*
	 * Attributes
	 */
	private LinkedList<Item> items = new LinkedList<Item>();
	/**
	 * Index of the current item. It is 0 when empty and -1 after an add with size 0 or less.
	 */
	private int cursor = 0;
	/**
	 * Maximum number of items kept. With 0 or less, each added item is dropped at once.
	 */
	private int size = 0;
	private List<HistoryListener> listeners;

	/*
	 * Constructor
	 */
	public BoundedHistory(int size) {
		this.size = size;
		listeners = new ArrayList<HistoryListener>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#add(Item)
	 */
	public void add(Item item) {

		/*
		 * Remove all items > cursor
		 */
		while (items.size() - 1 > cursor)
			items.removeLast();

		/*
		 * Add item
		 */
		items.addLast(item);

		/*
		 * Remove exceeded item
		 */
		if (items.size() > size)
			items.removeFirst();

		/*
		 * Set cursor to last element
		 */
		cursor = items.size() - 1;

		/*
		 * Fire event
		 */
		fireEvent(HistoryEvent.ADDED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#latest()
	 */
	public Item latest() {
		// This is the last item, not the item at the cursor. The two differ after previous().
		return items.isEmpty() ? null : items.getLast();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#oldest()
	 */
	public Item oldest() {
		return items.isEmpty() ? null : items.getFirst();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#hasPrevious()
	 */
	public boolean hasPrevious() {
		return cursor > 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#previous()
	 */
	public Item previous() {
		Item item = null;

		/*
		 * Previous exist?
		 */
		if (hasPrevious()) {

			/*
			 * Set cursor and return cur item
			 */
			cursor--;
			// An event fires only when the cursor actually moved. At the oldest item, null is
			// returned with no event.
			item = items.get(cursor);

			/*
			 * Fire event
			 */
			fireEvent(HistoryEvent.PREVIOUS);
		}

		return item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#hasNext()
	 */
	public boolean hasNext() {
		return cursor < items.size() - 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#next()
	 */
	public Item next() {
		Item item = null;

		/*
		 * Next exist?
		 */
		if (hasNext()) {

			/*
			 * Set cursor and return cur item
			 */
			cursor++;
			item = items.get(cursor);

			/*
			 * Fire event
			 */
			fireEvent(HistoryEvent.NEXT);
		}

		return item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#isEmpty()
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.faw.alfresco.ezuno.common.history.History#clear()
	 */
	public void clear() {
		/*
		 * Clear all items
		 */
		items.clear();
		// Resetting to 0 keeps hasPrevious and hasNext false until the next add.
		cursor = 0;

		/*
		 * Fire event
		 */
		fireEvent(HistoryEvent.CLEARED);
	}

	/*
	 * Fire events
	 */
	protected void fireEvent(HistoryEvent event) {
		// Listeners run in registration order on the calling thread and must not add or remove
		// listeners from within event().
		for (HistoryListener listener : listeners)
			listener.event(event);
	}

	/*
	 * Listener
	 */
	public void addListener(HistoryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(HistoryListener listener) {
		listeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * at.faw.alfresco.ezuno.common.history.History#getItems(boolean)
	 */
	@Override
	public List<Item> getItems(boolean ascending) {
		// Returns a copy, so changing it leaves the history untouched. Ascending means oldest
		// first.
		List<Item> target = new ArrayList<Item>(items);

		if (!ascending)
			Collections.reverse(target);

		return target;
	}

}
