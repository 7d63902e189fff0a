package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Thrown when a local operation (open, print, read an image, write a registry file) fails.
 */
public class OperationException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public OperationException(String message) {
		super(message);
	}

	public OperationException(Throwable cause) {
		super(cause);
	}

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
