package at.faw.alfresco.ezuno.application.events.command;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic command registry implementation. Commands can be registered (and unregistered) with a command name which is used to
 * identify the appropriate command for a query.
 * 
 * @see CommandDescriptor
 * @see Command
 */
public class CommandRegistry {
	private static final Logger logger = LoggerFactory.getLogger(CommandRegistry.class);
	
	/**
	 * Keys are stored upper-cased, so lookup, registration and removal ignore case. A null name
	 * maps to the null key.
	 */
	private Map<String, Command> commandMap = new HashMap<>();
	
	/**
	 * Tries to find a command which is registered with the provided command name.
	 * 
	 * @param commandName
	 *        The command name to lookup.
	 * @return The command object.
	 */
	protected Command getCommand(String commandName) {
		// Example: "show" finds a command registered as "SHOW".
		return commandMap.get(StringUtils.upperCase(commandName));
	}
	
	/**
	 * Registers a new command with the provided command name.
	 * 
	 * @param commandName
	 *        The name of the command. Registering a command under an existing name replaces the previous one.
	 * @param runnable
	 *        The command itself.
	 */
	public void registerCommand(String commandName, Command runnable) {
		commandMap.put(StringUtils.upperCase(commandName), runnable);
	}
	
	/**
	 * Removes a command with the provided command name.
	 * 
	 * @param commandName
	 *        The command name to remove.
	 */
	public void unregisterCommand(String commandName) {
		commandMap.remove(StringUtils.upperCase(commandName));
	}
	
	/**
	 * Tries to execute the command specified by the provided descriptor with silent mode ({@code true} value for
	 * {@code silent}).
	 * 
	 * @param descriptor
	 *        The command descriptor.
	 * @return A {@code true} value if the command was executed successfully.
	 * @see #executeCommand(CommandDescriptor, boolean)
	 */
	public boolean executeCommand(CommandDescriptor descriptor) {
		return executeCommand(descriptor, true);
	}
	
	/**
	 * Tries to execute the command specified by the provided descriptor and {@code silent} mode. Silent mode allows to skip
	 * exceptions during command execution. If the command could not be found (most likely due to not being registered) a
	 * {@code false} value is returned.
	 * 
	 * @param descriptor
	 *        The command descriptor.
	 * @param silent
	 *        A {@code true} value if runtime exceptions during command execution should be ignored.
	 * @return A {@code true} value if the command was executed successfully.
	 */
	public boolean executeCommand(CommandDescriptor descriptor, boolean silent) {
		// A null descriptor or an unregistered name yields false rather than an exception, even
		// when not silent.
		if (descriptor == null) {
			return false;
		}
		String commandName = descriptor.getCommandName();
		
		Command command = getCommand(commandName);
		if (command == null) {
			return false;
		}
		// Only runtime exceptions are caught, so Errors always propagate. In silent mode the
		// failure is logged and reported as false.
		try {
			// A command that declines to run, such as after a rejected confirmation, still returns
			// normally. True therefore means no exception was thrown, not that work was done.
			command.execute(descriptor);
			return true;
		} catch (RuntimeException e) {
			if (silent) {
				logger.error("Error while executing command", e);
				return false;
			} else {
				throw e;
			}
		}
	}
	
}
