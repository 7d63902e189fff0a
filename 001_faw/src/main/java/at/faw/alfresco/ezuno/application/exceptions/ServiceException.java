package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Thrown when a service call (remote request, desktop or link service) fails.
 */
public class ServiceException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
