/*
 * Swing list model holding Identifiable elements kept unique by getId(), in insertion order,
 * backed by a ListOrderedMap. Adding an existing id replaces the element in place. The bulk
 * setters fire one contents-changed event over the whole range, and single add, remove and clear
 * fire precise interval events. Null elements and null ids are ignored by every mutator.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;

public class IdentifiableListModel<E extends Identifiable<?>> extends AbstractListModel<E> {
	private static final long serialVersionUID = 1L;

	private ListOrderedMap refMap = new ListOrderedMap();

	protected Object getKey(E element) {
		if (element == null) {
			return null;
		}

		return element.getId();
	}

	@Override
	public int getSize() {
		return refMap.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E getElementAt(int index) {
		if (index >= 0 && index < getSize()) {
			return (E)refMap.getValue(index);
		}

		return null;
	}

	public void setAll(List<E> elements) {
		refMap.clear();
		for (E element : elements) {
			Object key = getKey(element);
			if (key != null) {
				refMap.put(key, element);
			}
		}

		// The event range ends at the size rather than the last index. For example, three elements
		// fire 0..3.
		fireContentsChanged(this, 0, refMap.size());
	}

	@SafeVarargs
	public final void addAll(E... references) {
		if (ArrayUtils.isEmpty(references)) {
			return;
		}

		for (E reference : references) {
			Object key = getKey(reference);
			if (key != null) {
				refMap.put(key, reference);
			}
		}

		fireContentsChanged(this, 0, refMap.size());
	}

	@SafeVarargs
	public final void removeAll(E... references) {
		if (ArrayUtils.isEmpty(references)) {
			return;
		}

		for (E reference : references) {
			Object key = getKey(reference);
			if (key != null) {
				refMap.remove(key);
			}
		}

		fireContentsChanged(this, 0, refMap.size());
	}

	public boolean contains(E element) {
		if (element == null) {
			return false;
		}

		Object key = getKey(element);
		if (key == null) {
			return false;
		}

		return refMap.containsKey(key);
	}

	public boolean add(E element) {
		if (element == null) {
			return false;
		}

		Object key = getKey(element);
		if (key == null) {
			return false;
		}

		// A non-null previous value means an existing id was overwritten at its old position, so
		// true is returned. A new id fires an add event and returns false.
		if (refMap.put(key, element) != null) {
			int i = refMap.indexOf(key);
			fireContentsChanged(this, i, i);

			return true;
		}

		int i = refMap.indexOf(key);
		fireIntervalAdded(this, i, i);
		return false;
	}

	public boolean remove(E element) {
		if (element == null) {
			return false;
		}

		Object key = getKey(element);
		if (key == null) {
			return false;
		}

		// An index of -1 means the id is absent, and nothing is fired.
		int i = refMap.indexOf(key);
		if (i >= 0) {
			refMap.remove(i);
			fireIntervalRemoved(this, i, i);
			return true;
		}

		return false;
	}

	public void clear() {
		// The size is captured before clearing because the event needs the last index. Three
		// elements report 0..2, and nothing fires when the model is already empty.
		int size = refMap.size();
		refMap.clear();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}
}
