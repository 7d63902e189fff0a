/*
 * Calls a supplier up to the given number of attempts and pauses interval milliseconds after each
 * failure. Only runtime exceptions whose cause chain holds one of the listed types, or a subclass,
 * are retried; any other exception propagates at once. After the last attempt the last failure is
 * thrown.
 */
package at.faw.alfresco.ezuno.common.support;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.util.Assert;

public class Retry
{

	public static <T> T execute(Supplier<T> supplier, 
			int retries, long interval, 
			List<Class<? extends Throwable>> retryTypes)
	{
		Assert.isTrue(retries > 0, "Number of retries must be bigger than 0");
		
		int retry = 0;
		
		RuntimeException exception = null;
		
		while (retry < retries)
		{
			try
			{
				return supplier.get();
			}
			catch (RuntimeException e)
			{
				if (!isRetryType(e, retryTypes)) throw e;
				
				if (interval > 0)
				{
					try
					{
						Thread.sleep(interval);
					}
					catch (InterruptedException ex)
					{
						// An interrupt during the pause restores the interrupt flag and ends
						// retrying with the current failure.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
				
				exception = e;
				
				retry++;
			}
		}
		
		throw exception;
	}
	
	protected static boolean isRetryType(Exception exception, 
			List<Class<? extends Throwable>> retryTypes)
	{
		for (Class<? extends Throwable> type: retryTypes)
		{
			if (ExceptionUtils.indexOfType(exception, type) >= 0)
			{
				return true;
			}
		}
		
		return false;
	}
}
