package at.faw.alfresco.ezuno.application.events.command;

/**
 * Structural interface for all commands which need to provide execution for command descriptors.
 * 
 * @see at.faw.alfresco.ezuno.application.events.command.CommandRegistry
 */
public interface Command {
	/**
	 * Executes the command for the provided descriptor.
	 * 
	 * @param descriptor
	 *        The command descriptor.
	 */
	public void execute(CommandDescriptor descriptor);
}
