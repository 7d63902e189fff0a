/*
 * Keeps a set of entries ordered and compared by one bean property, and checks whether they
 * changed since the last persist. persist records the current count and a hash of the property
 * values, and getState compares the live set with that record. A put with the same property value
 * as an existing entry replaces that entry instead of adding one.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ChangeCache<T>
{
	
	public static enum ChangeState
	{
		INCREASE,
		DECREASE,
		CHANGED,
		UNCHANGED
	}
	
	/**
	 * Holds the snapshot taken by persist; before the first persist both fields are 0.
	 */
	private static class PersistentState
	{
		
		private int size;
		
		private int hash;
		
	}
	
	private Set<T> entries;
	
	private PersistentState state;
	
	private String property;
	
	public ChangeCache(String property)
	{
		this.property = property;
		this.state = new PersistentState();
		// Ordering and equality both come from the named property, so two entries with the same
		// property value count as one entry.
		this.entries = new TreeSet<>(new BeanComparator(property));
	}
	
	public void persist()
	{
		synchronized (this)
		{
			state.size = entries.size();
			state.hash = calculateHash(entries);
		}
	}
	
	protected Object getPropertyValue(T entry)
	{
		try
		{
			// Any failure to read the property hashes as null instead of throwing.
			return PropertyUtils.getProperty(entry, property);
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	protected int calculateHash(Collection<T> entries)
	{
		HashCodeBuilder hasher = new HashCodeBuilder();
		for (T entry : entries)
		{
			Object value = getPropertyValue(entry);
			hasher.append(value);
		}
		return hasher.toHashCode();
	}
	
	/**
	 * Size is compared first: 3 recorded entries against 5 now gives INCREASE even if values
	 * changed; only with equal sizes does a hash difference give CHANGED.
	 */
	public ChangeState getState()
	{
		if (state.size > entries.size())
		{
			return ChangeState.DECREASE;
		}
		if (state.size < entries.size())
		{
			return ChangeState.INCREASE;
		}
		if (state.hash != calculateHash(entries))
		{
			return ChangeState.CHANGED;
		}
		return ChangeState.UNCHANGED;
	}
	
	public int getSize()
	{
		return entries.size();
	}
	
	public boolean isEmpty()
	{
		return entries.isEmpty();
	}
	
	public void clear()
	{
		entries.clear();
	}
	
	public boolean remove(T entry)
	{
		if (entry != null)
		{
			return entries.remove(entry);
		}
		return false;
	}
	
	public boolean put(T entry)
	{
		if (entry != null)
		{
			if (!entries.add(entry))
			{
				// The set keeps the old object when the key already exists, so it is removed and
				// re-added to store the new instance.
				entries.remove(entry);
				entries.add(entry);
			}
			return true;
		}
		return false;
	}
	
	public void putAll(Collection<T> entries)
	{
		if (entries != null)
		{
			for (T entry : entries)
			{
				put(entry);
			}
		}
	}
	
	public List<T> getAll()
	{
		return new ArrayList<T>(entries);
	}
	
	public boolean contains(T entry)
	{
		return entries.contains(entry);
	}
	
}
