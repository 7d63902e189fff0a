package at.faw.alfresco.ezuno.common.content;

/**
 * Thrown when a {@link Store} cannot create, move or copy a resource.
 */
public class StoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StoreException(String message) {
		super(message);
	}

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
