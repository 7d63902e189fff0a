package at.faw.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * Combo box and list model whose elements can be replaced as a whole or one by one. The selection
 * is kept across a replacement; it is not required to be one of the elements.
 */
public class DynamicComboBoxModel<E> extends AbstractListModel<E> implements MutableComboBoxModel<E> {
	private static final long serialVersionUID = 1L;

	private List<E> elements = new ArrayList<E>();

	private Object selectedItem;

	public DynamicComboBoxModel() {
	}

	public DynamicComboBoxModel(E[] elements) {
		this(Arrays.asList(elements));
	}

	public DynamicComboBoxModel(List<E> elements) {
		setElements(elements);
	}

	/**
	 * Replaces all elements. A null list empties the model.
	 */
	public void setElements(List<E> elements) {
		int oldSize = this.elements.size();
		this.elements = (elements == null) ? new ArrayList<E>() : new ArrayList<E>(elements);
		if (oldSize > 0) {
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
		if (!this.elements.isEmpty()) {
			fireIntervalAdded(this, 0, this.elements.size() - 1);
		}
	}

	@Override
	public void addElement(E item) {
		insertElementAt(item, elements.size());
	}

	@Override
	public void insertElementAt(E item, int index) {
		elements.add(index, item);
		fireIntervalAdded(this, index, index);
	}

	@Override
	public void removeElement(Object object) {
		int index = getIndexOf(object);
		if (index >= 0) {
			removeElementAt(index);
		}
	}

	@Override
	public void removeElementAt(int index) {
		elements.remove(index);
		fireIntervalRemoved(this, index, index);
	}

	/**
	 * Position of the first element equal to the object, or -1.
	 */
	public int getIndexOf(Object object) {
		return elements.indexOf(object);
	}

	@Override
	public int getSize() {
		return elements.size();
	}

	@Override
	public E getElementAt(int index) {
		return (index >= 0 && index < elements.size()) ? elements.get(index) : null;
	}

	@Override
	public void setSelectedItem(Object item) {
		// Index -1 tells combo boxes that the selection, not an element, changed.
		if (!Objects.equals(selectedItem, item)) {
			selectedItem = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}
}
