/*
 * Registers executors, runs commands by string or object, and reports recipients and sender
 * availability.
 */
package at.faw.alfresco.ezuno.sync;

public interface CommandService 
{
	void register(CommandExecutor commandExecutor);
	
	boolean isCommandsEnabled();
	
	void execute(String command);
	
	void execute(String command, String sender);
	
	void execute(Command command);
	
	boolean isAvailable(String sender);
	
	String[] getRecipients();
}
