package at.faw.alfresco.ezuno.common.support;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * An output stream that writes each line written to it to a logger with the given level, e.g. the
 * output of an external process. Empty lines are skipped; a line without end is logged on flush or
 * close.
 */
public class LoggingOutputStream extends OutputStream
{
	private final Logger logger;
	private final LogLevel level;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, LogLevel level)
	{
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b)
	{
		if(b == '\n' || b == '\r')
		{
			logLine();
		}
		else
		{
			buffer.write(b);
		}
	}

	@Override
	public synchronized void flush()
	{
		logLine();
	}

	@Override
	public void close()
	{
		flush();
	}

	protected void logLine()
	{
		if(buffer.size() == 0)
		{
			return;
		}
		String line = new String(buffer.toByteArray(), Charset.defaultCharset());
		buffer.reset();
		switch(level)
		{
			case TRACE: logger.trace(line); break;
			case DEBUG: logger.debug(line); break;
			case WARN: logger.warn(line); break;
			case ERROR: logger.error(line); break;
			default: logger.info(line); break;
		}
	}
}
