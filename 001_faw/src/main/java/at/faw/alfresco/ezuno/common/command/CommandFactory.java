package at.faw.alfresco.ezuno.common.command;

import java.util.function.Function;

/**
 * Creates a prepared {@link Command} using a {@link Function}.
 * Enables to pass some optional data to have them on {@link Command#exec()} later on.
 *
 */
public class CommandFactory<I, R> {

	private Function<I, Command<R>> function;

	/**
	 * Creates the factory using a function that enables to create a command with dedicated data.
	 * 
	 * @param function the function to create a command
	 */
	public CommandFactory(Function<I, Command<R>> function) {
		this.function = function;
	}

	/**
	 * Creates a command with the given additional data.
	 * 
	 * @param data the additional data
	 * @return the new command
	 */
	public Command<R> createCommand(I data) {
		// Every call applies the function anew with the given data, so the factory keeps no
		// command itself. A null function fails here.
		return function.apply(data);
	}

}
