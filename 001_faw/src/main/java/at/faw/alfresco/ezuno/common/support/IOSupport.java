package at.faw.alfresco.ezuno.common.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for streams and external processes.
 */
public class IOSupport
{
	private static Logger logger = LoggerFactory.getLogger(IOSupport.class);

	private IOSupport()
	{

	}

	/**
	 * Copies the output and the error output of the process to the given streams while waiting for
	 * the process to end. A process still running after the timeout is destroyed.
	 *
	 * @param process the process
	 * @param out receives the standard output of the process
	 * @param err receives the error output of the process
	 * @param timeout the time to wait in milliseconds
	 * @return true if the process ended within the timeout
	 */
	public static boolean waitForProcess(Process process, OutputStream out, OutputStream err, int timeout) throws InterruptedException
	{
		Thread outPump = pump(process.getInputStream(), out, "process-out");
		Thread errPump = pump(process.getErrorStream(), err, "process-err");

		boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
		if(!finished)
		{
			logger.warn("Process did not end within {} ms and is destroyed", timeout);
			process.destroyForcibly().waitFor(1, TimeUnit.SECONDS);
		}
		// The pumps end with the streams of the process.
		outPump.join(1000);
		errPump.join(1000);
		return finished;
	}

	protected static Thread pump(final InputStream in, final OutputStream out, String name)
	{
		Thread thread = new Thread(() -> {
			try
			{
				IOUtils.copy(in, out);
				out.flush();
			}
			catch(IOException e)
			{
				logger.debug("Process stream closed: {}", e.getMessage());
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
