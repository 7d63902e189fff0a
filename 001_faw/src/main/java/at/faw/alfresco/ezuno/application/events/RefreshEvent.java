package at.faw.alfresco.ezuno.application.events;

/**
 * Application event to signal that the contents of the current application window have to be refreshed.
 *
 */
public class RefreshEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Carries no payload; listeners react to the event type and its source.
	 */
	public RefreshEvent(EventSource source) {
		super(source);
	}
}
