/*
 * Swing list model backed by an ArrayList that fires the matching added, removed or changed event
 * for each mutation. Bulk replacement runs as clear followed by addAll, and views are notified
 * once for each of those two steps.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.commons.collections.CollectionUtils;

public class ListModel<E> extends AbstractListModel<E>
{
	private static final long serialVersionUID = 1L;
	
	private List<E> values;
	
	public ListModel()
	{
		values = new ArrayList<>();
	}
	
	public ListModel(Collection<E> elements)
	{
		this();
		
		setElements(elements);
	}
	
	public void setElements(Collection<E> elements)
	{
		clear();
		addAll(elements);
	}
	
	public void clear()
	{
		// The last index is read before clearing so the event covers the old range; on an already
		// empty list the range is 0 to -1.
		int index = values.size() - 1;
		values.clear();
		fireContentsChanged(this, 0, index);
	}
	
	public boolean contains(E element)
	{
		return values.contains(element);
	}
	
	public void add(E element)
	{
		int index = values.size();
		values.add(element);
		fireIntervalAdded(this, index, index);
	}
	
	public boolean remove(E element)
	{
		// The index is found before removal because it can no longer be looked up afterwards; no
		// event fires when the element was absent.
		int index = indexOf(element);
		boolean rv = values.remove(element);
		if (index >= 0)
		{
			fireIntervalRemoved(this, index, index);
		}
		return rv;
	}
	
	public E remove(int index)
	{
		E element = values.remove(index);
		fireIntervalRemoved(this, index, index);
		return element;
	}
	
	public boolean isEmpty()
	{
		return values.isEmpty();
	}
	
	public int indexOf(E element)
	{
		return values.indexOf(element);
	}
	
	public void addAll(Collection<E> elements)
	{
		if (CollectionUtils.isEmpty(elements))
		{
			return;
		}
		int index = values.size();
		for (E element : elements)
		{
			values.add(element);
		}
		// One event covers the whole appended block, for example size 3 plus two elements gives
		// the range 3 to 4.
		fireIntervalAdded(this, index, values.size() - 1);
	}
	
	public void rotate(int distance)
	{
		Collections.rotate(values, distance);
		fireContentsChanged(values, 0, values.size() - 1);
	}
	
	public void move(int index, int distance)
	{
		if (index < 0)
		{
			return;
		}
		// The target wraps at both ends: with size 5, index 4 and distance 1 gives 0, and index 0
		// and distance -1 gives -1, which becomes 4.
		int target = (index + distance) % values.size();
		// A negative target wraps around from the end of the list.
		target = target < 0 ? target + values.size() : target;
		Collections.swap(values, index, target);
		fireContentsChanged(this, index, target);
	}
	
	public List<E> toList()
	{
		// Returns a new list, so changing the result does not change the model or fire events.
		return new ArrayList<E>(values);
	}
	
	@Override
	public int getSize()
	{
		return values.size();
	}
	
	@Override
	public E getElementAt(int index)
	{
		return values.get(index);
	}
	
	public void update(int index)
	{
		fireContentsChanged(this, index, index);
	}
	
}
