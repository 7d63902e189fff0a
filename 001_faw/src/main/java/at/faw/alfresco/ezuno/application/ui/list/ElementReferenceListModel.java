/*
 * Swing list model that keeps element references unique by the id part of their identity, in
 * insertion order, using a ListOrderedMap. Re-adding a key replaces the value in place and keeps
 * its position. The bulk methods fire one contents-changed event over the whole range, while add
 * and remove fire events only for the single affected index. Null references and references with a
 * null key are skipped.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.ArrayUtils;

public class ElementReferenceListModel<E extends ElementReference> extends AbstractListModel<E> {
	private static final long serialVersionUID = 1L;

	private ListOrderedMap refMap = new ListOrderedMap();

	protected Object getKey(E reference) {
		if (reference == null) {
			return null;
		}

		return reference.getIdentity().getIdPart();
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

	public void setAll(List<E> references) {
		refMap.clear();
		for (E reference : references) {
			Object key = getKey(reference);
			if (key != null) {
				refMap.put(key, reference);
			}
		}

		// The range end is the size, one past the last index. A list emptied this way reports
		// 0..0.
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
				// A duplicate key in the array keeps the last reference at the first one's
				// position.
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

	public boolean contains(E reference) {
		if (reference == null) {
			return false;
		}

		Object key = getKey(reference);
		if (key == null) {
			return false;
		}

		return refMap.containsKey(key);
	}

	public boolean add(E reference) {
		if (reference == null) {
			return false;
		}

		Object key = getKey(reference);
		if (key == null) {
			return false;
		}

		// put returns the previous value. Non-null means an existing entry was replaced at its old
		// index and true is returned; a new key fires an add event and returns false.
		if (refMap.put(key, reference) != null) {
			int i = refMap.indexOf(key);
			fireContentsChanged(this, i, i);

			return true;
		}

		int i = refMap.indexOf(key);
		fireIntervalAdded(this, i, i);
		return false;
	}

	public boolean remove(E reference) {
		if (reference == null) {
			return false;
		}

		Object key = getKey(reference);
		if (key == null) {
			return false;
		}

		// Removal is done by index so the same index can be reported. For example, removing the
		// entry at 2 shifts later entries down and fires interval 2..2.
		int i = refMap.indexOf(key);
		if (i >= 0) {
			refMap.remove(i);
			fireIntervalRemoved(this, i, i);
			return true;
		}

		return false;
	}
}
