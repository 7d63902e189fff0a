package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Thrown when a description (e.g. the forms configuration) cannot be read or written.
 */
public class ParseException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
