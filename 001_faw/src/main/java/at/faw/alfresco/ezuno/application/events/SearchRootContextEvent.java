package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;

/**
 * Application event to signal that the root element for a search has been changed.
 *
 */
public class SearchRootContextEvent extends ViewComponentEvent {
	
	private static final long serialVersionUID = 1L;
	
	private SearchRootContext context;
	
	/**
	 * The source must be a view component, so listeners can use isEqualWindow before applying the
	 * new root.
	 */
	public SearchRootContextEvent(ViewComponent source, SearchRootContext context) {
		super(source);
		this.context = context;
	}
	
	public SearchRootContext getContext() {
		return context;
	}
	
}
