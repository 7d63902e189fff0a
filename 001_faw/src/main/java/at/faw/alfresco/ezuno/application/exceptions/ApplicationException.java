package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Unchecked base exception of the application; wraps failures that the caller cannot handle locally.
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected ApplicationException() {
		super();
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
