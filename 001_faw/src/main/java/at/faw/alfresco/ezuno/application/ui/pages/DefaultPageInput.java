/*
 * Pairs an input value with the id of the page it came from.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

public class DefaultPageInput<T> implements PageInput<T>
{
	
	private String sourcePageId;
	
	private T input;
	
	public DefaultPageInput(String sourcePageId, T input)
	{
		this.sourcePageId = sourcePageId;
		this.input = input;
	}
	
	@Override
	public String getSourcePageId()
	{
		return sourcePageId;
	}
	
	@Override
	public T getInput()
	{
		return input;
	}
	
}
