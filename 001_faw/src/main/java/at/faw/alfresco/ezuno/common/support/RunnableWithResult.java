/*
 * Lets work run as a Runnable and still return a value: run stores doRun's result, which getResult
 * then reads.
 */
package at.faw.alfresco.ezuno.common.support;

public abstract class RunnableWithResult<R> implements Runnable
{

	private R result;

		
	public R getResult()
	{
		return result;
	}


	@Override
	public final void run()
	{
		result = doRun();
	}
	
	
	protected abstract R doRun();

}
