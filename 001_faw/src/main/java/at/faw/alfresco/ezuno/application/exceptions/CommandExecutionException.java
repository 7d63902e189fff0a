package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Thrown by a command that cannot carry out its descriptor, e.g. when the element it names cannot be found.
 */
public class CommandExecutionException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public CommandExecutionException() {
		super();
	}
}
