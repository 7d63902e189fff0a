package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.List;

/**
 * Application event to signal that a list of elements needs reviewing.
 *
 */
public class ReviewEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	private List<ElementReference> references;
	
	/**
	 * Keeps the list as given, so later changes by the caller are seen by listeners.
	 */
	public ReviewEvent(EventSource source, List<ElementReference> references) {
		super(source);
		this.references = references;
	}
	
	public List<ElementReference> getReferences() {
		return references;
	}
}
