/*
 * Result whose value is a list; getFirstValue returns element 0, or null when the list is null or
 * empty.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ListResult<V> extends SingleResult<List<V>>
{
	public ListResult(String option, List<V> value)
	{
		super(option, value);
	}
	
	@SuppressWarnings("unchecked")
	public V getFirstValue()
	{
		List<V> values  = getValue();
		
		if(CollectionUtils.isEmpty(values)) return null;
		
		return values.get(0);
	}
}
