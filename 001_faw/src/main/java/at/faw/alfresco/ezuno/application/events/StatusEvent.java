package at.faw.alfresco.ezuno.application.events;

/**
 * Application event to signal that a status message has to be shown.
 *
 */
public class StatusEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	private String message;
	private int timeout;
	
	/**
	 * The timeout is passed on unchecked; listeners decide how zero or negative values are
	 * handled.
	 */
	public StatusEvent(EventSource source, String message, int timeout) {
		super(source);
		this.message = message;
		this.timeout = timeout;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getTimeout() {
		return timeout;
	}
}
