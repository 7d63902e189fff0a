/*
 * Page input made of named values in a map, with an optional source page id. Values are read back
 * by key with a type check.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import java.util.HashMap;
import java.util.Map;

public class DefaultPageInputMap implements PageInputMap
{
	
	private String sourcePageId;
	
	private Map<String, Object> input;
	
	public DefaultPageInputMap()
	{
		this(null);
	}
	
	public DefaultPageInputMap(String sourcePageId)
	{
		this.sourcePageId = sourcePageId;
		this.input = new HashMap<>();
	}
	
	@Override
	public String getSourcePageId()
	{
		return sourcePageId;
	}
	
	@Override
	public Map<String, Object> getInput()
	{
		return input;
	}
	
	public void put(String key, Object value)
	{
		getInput().put(key, value);
	}
	
	@Override
	public <T> T getInput(Class<T> type, String key)
	{
		Object value = input.get(key);
		// A missing key or a value of the wrong type both give null, so callers cannot tell the
		// two cases apart.
		if (value != null && type.isInstance(value))
		{
			return (T) value;
		}
		return null;
	}
	
}
