/*
 * Handles text typed into the search field: command links and repository node references become
 * command events, and other text runs either a quick background search or the full inherited
 * search. A quick search queries sites, folders and files, keeps a few results per category and
 * shows them in a balloon under the search field, with a per-category link that runs the full
 * search. Only one quick task is tracked at a time; each new search cancels it and closes the open
 * balloon first. The minimum length, the category size and the balloon timeout are configurable
 * and default to 3, 3 and 30 seconds.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.events.CommandEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ResourceMap;
import at.faw.application.Task;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.FadingUtils;
import net.java.balloontip.utils.TimingUtils;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick search component.
 *
 */
public class QuickSearchComponent extends ApplicationSearchComponent {

	private static final Logger logger = LoggerFactory.getLogger(QuickSearchComponent.class);

	/**
	 * The balloon now on screen; it is replaced whenever results are shown and is closed but never
	 * cleared.
	 */
	private BalloonTip quickView;
	private int quickViewTimeout;
	private int quickViewCategorySize;
	private int quickSearchMinLength;
	private ElementReferenceLabelProvider referenceLabelProvider;
	/**
	 * The running quick search, set by quickSearch and nulled when it is cancelled.
	 */
	private QuickSearchTask task;
	private LinkService linkService;

	@Required
	public void setLinkService(LinkService linkService) {
		this.linkService = linkService;
	}

	@Required
	public void setReferenceLabelProvider(ElementReferenceLabelProvider referenceLabelProvider) {
		this.referenceLabelProvider = referenceLabelProvider;
	}

	public void setQuickViewTimeout(int quickViewTimeout) {
		this.quickViewTimeout = quickViewTimeout;
	}

	public int getQuickViewTimeout() {
		return quickViewTimeout;
	}

	public void setQuickViewCategorySize(int quickViewCategorySize) {
		this.quickViewCategorySize = quickViewCategorySize;
	}

	public int getQuickViewCategorySize() {
		return quickViewCategorySize;
	}

	public int getQuickSearchMinLength() {
		return quickSearchMinLength;
	}

	public void setQuickSearchMinLength(int quickSearchMinLength) {
		this.quickSearchMinLength = quickSearchMinLength;
	}

	public QuickSearchComponent() {
		setQuickSearchMinLength(3);
		setQuickViewCategorySize(3);
		setQuickViewTimeout((int) TimeUnit.SECONDS.toMillis(30));
	}

	@Override
	protected void search(SearchContext context, String pageId, boolean trigger) {
		// Blank text is ignored entirely, leaving any pending quick search and open balloon
		// untouched.
		if (StringUtils.isBlank(context.getSearchText())) {
			return;
		}

		// Cancelling before anything else stops results for older text from appearing over newer
		// input.
		cancelQuickSearch();

		if (command(context)) {
			// processed specially, return
			return;
		}

		if (isQuickSearch(context, trigger)) {
			quickSearch(context);
		} else {
			super.search(context, pageId, trigger);
		}
	}

	/**
	 * Returns true when the text was consumed as a command. A command link publishes its own
	 * descriptor. A node reference containing SpacesStore becomes a SHOW command whose argument is
	 * the parsed and re-formatted node reference.
	 */
	protected boolean command(SearchContext context) {
		String text = context.getSearchText();
		if (linkService.isCommandLink(text)) {
			CommandDescriptor descriptor = linkService.getCommandDescriptor(text);
			publishEvent(new CommandEvent(this, descriptor));
			// processed specially, return
			return true;
		}
		if (NodeRef.isNodeRef(text) && StringUtils.contains(text, "SpacesStore")) {
			//HACK: search text is a noderef, turn into SHOW command
			CommandDescriptor descriptor = new CommandDescriptor("SHOW");
			descriptor.setArguments(NodeRef.parseNodeRef(text).toString());
			publishEvent(new CommandEvent(this, descriptor));
			return true;
		}
		return false;
	}

	/**
	 * Quick search applies only to a non-location, executed, triggered search whose text reaches
	 * the minimum length; with the default of 3, "ab" goes to the full search and "abc" runs a
	 * quick one.
	 */
	protected boolean isQuickSearch(SearchContext context, boolean trigger) {
		if (isLocationSearch()) {
			return false;
		}
		if (!context.isExecuteSearch()) {
			return false;
		}
		if (!trigger) {
			return false;
		}
		if (StringUtils.length(context.getSearchText()) < getQuickSearchMinLength()) {
			return false;
		}
		return true;
	}

	protected void cancelQuickSearch() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		closeQuickView();
	}

	protected void quickSearch(SearchContext context) {
		task = new QuickSearchTask(context.getSearchText(), getQuickSearchOptions(context));
		// Blocking scope NONE keeps the UI usable while the quick search runs.
		executeTask(task, Task.BlockingScope.NONE);
	}

	protected SearchOption[] getQuickSearchOptions(SearchContext context) {
		return new SearchOption[] { DefaultSearchOption.SITE, DefaultSearchOption.FOLDER, DefaultSearchOption.FILE };
	}

	protected void closeQuickView() {
		if (quickView != null) {
			quickView.closeBalloon();
		}
	}

	/**
	 * Adds a list and a show-all link for each option that has results, in the order of the
	 * options; no balloon is created when every category is empty.
	 */
	protected void showQuickView(QuickSearchResult result, SearchOption... options) {
		closeQuickView();

		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();
		JComponent container = factory.createPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		for (SearchOption option : options) {
			List<ElementReference> references = result.getReferences(option);
			if (references != null && !references.isEmpty()) {
				// The heading key is built from the option id, so each option needs its own
				// quickView text resource.
				String message = resourceMap.getString(MessageSupport.toKey("quickView." + option.getId(), MessageSupport.Type.TEXT));
				AbstractListView.ViewSettings<ElementReference> settings = new AbstractListView.ViewSettings<ElementReference>(referenceLabelProvider);
				settings.setElements(references);
				settings.setMessage(message);
				settings.setCallback(new AbstractListView.OpenCallback<ElementReference>() {

					@Override
					public void open(ElementReference element) {
						// The element is fetched again by identity before the explorer page is
						// opened on it.
						element = getRemoteService().getElementById(element.getIdentity(), true);
						getWindow().showPage("repositoryExplorerPage", element);
					}

				});
				ElementReferenceListView view = new ElementReferenceListView(settings);
				container.add(Box.createRigidArea(new Dimension(5, 5)));
				container.add(view.getControl());
				JXHyperlink showAllLink = factory.createHyperlink();
				showAllLink.setText(resourceMap.getString("quickView.showAll.Action.text"));
				// The link runs a full search for that single option with the original text;
				// trigger false makes isQuickSearch refuse it, so it reaches the inherited search.
				final SearchContext search = new SearchContext(option, result.getText(), true);
				showAllLink.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						search(search, getCurrentPageId(), false);
					}

				});
				showAllLink.setAlignmentX(.5f);
				container.add(Box.createRigidArea(new Dimension(5, 5)));
				container.add(showAllLink);
			}
		}

		// Nothing appears when every category was empty, which includes a failed search whose
		// result holds no map.
		if (container.getComponentCount() > 0) {
			quickView = createQuickView(container);
			FadingUtils.fadeInBalloon(quickView, null, 300, 24);
			// After fading in, the balloon closes by itself once the timeout has elapsed.
			TimingUtils.showTimedBalloon(quickView, getQuickViewTimeout());
		}
	}

	protected BalloonTip createQuickView(JComponent content) {
		// The close button takes its icons from the search field's cancel button when both buttons
		// exist.
		BalloonTip quickView = ComponentFactory.getInstance().createBalloon(getSearchField(), content, true);
		JButton template = getSearchField().getCancelButton();
		if (template != null) {
			JButton closeButton = quickView.getCloseButton();
			if (closeButton != null) {
				closeButton.setIcon(template.getIcon());
				closeButton.setSelectedIcon(template.getIcon());
				closeButton.setPressedIcon(template.getIcon());
				closeButton.setRolloverIcon(template.getIcon());
			}
		}
		return quickView;
	}

	/**
	 * Runs one query per option against the current repository and keeps at most the category size
	 * of results for each, keyed by option.
	 */
	protected Map<SearchOption, List<ElementReference>> doQuickSearch(String text, SearchOption... options) {
		RemoteService remoteService = getRemoteService();
		Map<SearchOption, List<ElementReference>> results = new HashMap<SearchOption, List<ElementReference>>();
		for (SearchOption option : options) {
			SearchQueries queries = option.createQueries(remoteService.getRepository());
			queries.setText(text);
			PageIterator<ElementReference> page = remoteService.search(queries);
			results.put(option, PageIteratorSupport.getResult(page, getQuickViewCategorySize(), remoteService.getRepository()));
		}
		return results;
	}

	protected class QuickSearchTask extends ApplicationTask<QuickSearchResult, Object> {

		private String text;
		private SearchOption[] options;

		public QuickSearchTask(String text, SearchOption... options) {
			this.text = text;
			this.options = options;
		}

		@Override
		protected QuickSearchResult doInBackground() throws Exception {
			QuickSearchResult result = new QuickSearchResult(text);
			// A failure is logged at info level and an empty result is returned, so succeeded
			// shows nothing instead of an error.
			try {
				result.setReferences(doQuickSearch(text, options));
			} catch (Exception e) {
				logger.info("Quick search failed for {} with: {}", text, e.getMessage());
			}
			return result;
		}

		@Override
		protected void succeeded(QuickSearchResult result) {
			// The options given to the task decide which categories appear and in what order.
			showQuickView(result, options);
		}

	}

	/**
	 * Holds the searched text and the per-option lists; getReferences returns null until
	 * references are set or when an option has no entry.
	 */
	protected static class QuickSearchResult {

		private String text;
		private Map<SearchOption, List<ElementReference>> references;

		public QuickSearchResult(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setReferences(Map<SearchOption, List<ElementReference>> references) {
			this.references = references;
		}

		public List<ElementReference> getReferences(SearchOption option) {
			return references != null ? references.get(option) : null;
		}
	}
}
