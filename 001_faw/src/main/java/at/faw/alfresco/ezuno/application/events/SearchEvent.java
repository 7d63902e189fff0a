package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;

/**
 * Application event to signal a search with the given search context.
 *
 */
public class SearchEvent extends ViewComponentEvent {
	
	private static final long serialVersionUID = 1L;
	
	private SearchContext context;
	
	/**
	 * The context describes the search to run; the source component lets listeners check that it
	 * belongs to their window.
	 */
	public SearchEvent(ViewComponent source, SearchContext context) {
		super(source);
		this.context = context;
	}
	
	public SearchContext getContext() {
		return context;
	}
	
}
