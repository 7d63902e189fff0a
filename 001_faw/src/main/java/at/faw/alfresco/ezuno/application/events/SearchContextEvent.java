/*
 * Carries a search context sent from a view component. The inherited getSource returns the sender
 * as a ViewComponent, and isEqualWindow compares the sender's window with that of another
 * component.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;

public class SearchContextEvent extends ViewComponentEvent {
	
	private static final long serialVersionUID = 1L;
	
	private SearchContext context;
	
	public SearchContextEvent(ViewComponent source, SearchContext context) {
		super(source);
		this.context = context;
	}
	
	public SearchContext getContext() {
		return context;
	}
	
}
