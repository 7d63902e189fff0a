/*
 * Lets an executor say whether it handles a command and then run it.
 */
package at.faw.alfresco.ezuno.sync;

public interface CommandExecutor 
{
	boolean supports(Command command);
		
	boolean execute(Command command) throws RuntimeException;
}
