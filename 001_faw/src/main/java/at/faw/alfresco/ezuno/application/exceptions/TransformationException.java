package at.faw.alfresco.ezuno.application.exceptions;

/**
 * Thrown when a transformer (e.g. OCR) cannot transform its input.
 */
public class TransformationException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public TransformationException(String message) {
		super(message);
	}

	public TransformationException(String message, Throwable cause) {
		super(message, cause);
	}
}
