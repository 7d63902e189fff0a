/*
 * Reads and adjusts the running Log4j 2 configuration. getLogFile finds the file behind the
 * appender registered under the configurable name. enableDebug switches the root logger to DEBUG
 * and back, keeping the level it replaced in static state between the two calls.
 */
package at.faw.alfresco.ezuno.common.support;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class LoggingUtil
{
	public static final String FILE_APPENDER_NAME_DEFAULT = "FILE";

	/**
	 * Root level in force before enableDebug(true) changed it; null until then, and kept after
	 * restoring.
	 */
	private static Level configLogLevel;

	private static String fileAppenderName = FILE_APPENDER_NAME_DEFAULT;
	
	public static void setFileAppenderName(String aFileAppenderName)
	{
		fileAppenderName = aFileAppenderName;
	}

	protected static String getFileAppenderName()
	{
		return fileAppenderName;
	}

	public static File getLogFile()
	{
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = ctx.getConfiguration();
		Appender appender = configuration.getAppender(getFileAppenderName());

		// Any other appender type, or no appender with that name, gives null.
		if (appender instanceof FileAppender)
		{
			return new File(((FileAppender) appender).getFileName());
		}
		else if (appender instanceof RollingFileAppender)
		{
			return new File(((RollingFileAppender) appender).getFileName());
		}
		else
		{
			return null;
		}
	}

	public static void enableDebug(boolean aEnabled)
	{

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = ctx.getConfiguration();
		// The empty name resolves to the root logger's configuration.
		LoggerConfig config = configuration.getLoggerConfig("");

		if(config != null)
		{
			Level level = config.getLevel();

			if(aEnabled)
			{
				// If the level is already DEBUG, nothing is saved, so a later disable can only
				// restore a level saved by an earlier call, if any.
				if(!level.equals(Level.DEBUG))
				{
					configLogLevel = level;
					config.setLevel(Level.DEBUG);
				}
			}
			else
			{
				if(configLogLevel != null && !level.equals(configLogLevel))
				{
					config.setLevel(configLogLevel);
				}
			}

			// Changes to the LoggerConfig reach the live loggers only after this call.
			ctx.updateLoggers();
		}
	}

	public static boolean isDebugEnabled()
	{
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = ctx.getConfiguration();
		LoggerConfig config = configuration.getLoggerConfig("");

		if(config == null)
		{
			return false;
		}

		Level level = config.getLevel();

		// Only exactly DEBUG counts; the more verbose TRACE returns false.
		return Level.DEBUG.equals(level);
	}
}
