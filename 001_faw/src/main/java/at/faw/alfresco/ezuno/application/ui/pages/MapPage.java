/*
 * Shows documents or a location on a map through a MapViewerComponent, which must be injected
 * through setViewer before the control is created. Each time the page is about to show, it takes
 * the pending page input once, clears it, and dispatches on its type: a PageInputMap holding
 * ElementReferences or a GeoLocation under "DATA", a ReferencePageInput, or a SearchContext for a
 * search. The id of the page that sent the input is kept.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.MapViewerComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.GeoLocation;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class MapPage extends AbstractPage {

	public static final String PAGE_ID = "mapPage";

	/**
	 * Key under which a PageInputMap carries either an ElementReference array or a GeoLocation.
	 */
	public static final String PARAM_DATA = "DATA";

	private String sourcePageId;
	private MapViewerComponent viewer;

	@Required
	public void setViewer(MapViewerComponent viewer) {
		this.viewer = viewer;
	}

	@Override
	protected void onAboutToShow() {
		Object input = getPageInput();
		// The input is cleared right away, so showing the page again without new input leaves the
		// map as it was.
		setPageInput(null);
		if (input instanceof PageInputMap) {
			PageInputMap pageInput = (PageInputMap)input;
			sourcePageId = pageInput.getSourcePageId();

			// The reference array is checked first; a location is looked up only when no array is
			// present.
			ElementReference[] references = pageInput.getInput(ElementReference[].class, PARAM_DATA);
			if (references != null) {
				view(Arrays.asList(references));
			}
			else {
				GeoLocation location = pageInput.getInput(GeoLocation.class, PARAM_DATA);
				if (location != null) {
					view(location);
				}
			}
		}
		else if (input instanceof ReferencePageInput) {
			ReferencePageInput referencePageInput = (ReferencePageInput)input;
			sourcePageId = referencePageInput.getSourcePageId();

			view(referencePageInput.getInput());
		}
		else if (input instanceof SearchContext){
			search((SearchContext)input);
		}
	}

	protected String getSourcePageId() {
		return sourcePageId;
	}

	/**
	 * Hiding the page needs no cleanup.
	 */
	@Override
	protected void onAboutToHide() {
	}

	@Override
	protected JToolBar doCreatePageToolBar() {
		return null;
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel panel = factory.createPanel(new BorderLayout());
		panel.add(viewer.getControl(), BorderLayout.CENTER);
		return panel;
	}

	protected void search(SearchContext context) {
		viewer.search(context);
	}

	protected void view(GeoLocation location) {
		viewer.show(location, true);
	}

	/**
	 * A null list is shown as an empty list rather than passed to the viewer.
	 */
	protected void view(List<ElementReference> documents) {
		if (documents == null) {
			viewer.show(Collections.<ElementReference>emptyList(), true);
		}
		else {
			viewer.show(documents, true);
		}
	}

	/**
	 * Search root context identifies this page by its page id.
	 */
	@Override
    public SearchRootContext getSearchRootContent() {
        SearchRootContext context = new SearchRootContext();
        context.setPageId(PAGE_ID);
        return context;
    }
}
