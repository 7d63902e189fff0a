/*
 * Runs one repository query, either CMIS or full-text search, through the remote service in a
 * background task and shows the resulting element references in a list. It also offers actions to
 * show a selected reference in the explorer, in a new window, or to open or edit it remotely.
 * Configuration setters only store fields; createContent builds the list from them, and refresh
 * starts a task whose finished step replaces the model contents. Each action is gated by an
 * enabled property, and selection changes fire actions-changed so those properties are checked
 * again. Modify or remove events from other dashboard components trigger a refresh.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.ElementReferenceListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.list.ElementReferenceListModel;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceFilter;
import at.faw.alfresco.ezuno.model.remote.QueryLanguage;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.DefaultInputBlocker;
import at.faw.application.Task;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XList;
import at.faw.swing.model.Row;
import at.faw.swing.model.Value;

import com.google.common.collect.Iterables;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisherAware;

public class QueryDashboardComponent extends AbstractDashboardComponent implements ApplicationEventPublisherAware
{
	private ElementReferenceListModel<ElementReference> model;
	private XList list;
	private RemoteService remoteService;
	/**
	 * Query text, read as CMIS or as full-text search input depending on queryLanguage.
	 */
	private String query;
	private QueryLanguage queryLanguage = QueryLanguage.CMIS;
	/**
	 * Passed as the result limit to PageIteratorSupport.getResult, and used by the subclass as its
	 * list-view row count.
	 */
	private int maxResults = 20;
	/**
	 * When true, query() uses TRUE_FILTER; otherwise it uses NO_PWC.
	 */
	private boolean includePrivateWorkingCopies = true;
	/**
	 * Orientation and row count are kept here until the list exists, then applied to it in
	 * createContent.
	 */
	private int layoutOrientation = JList.VERTICAL;
	private int visibleRowCount = 0;
	private boolean thumbnails;
	private ElementReferenceLabelProvider labelProvider;

	@Required
	public void setLabelProvider(ElementReferenceLabelProvider labelProvider)
	{
		this.labelProvider = labelProvider;
	}

	public ElementReferenceLabelProvider getLabelProvider()
	{
		return labelProvider;
	}

	public void setLayoutOrientation(final int layoutOrientation)
	{
		this.layoutOrientation = layoutOrientation;
	}

	protected int getLayoutOrientation()
	{
		return layoutOrientation;
	}

	public void setVisibleRowCount(int visibleRowCount)
	{
		this.visibleRowCount = visibleRowCount;
	}

	protected int getVisibleRowCount()
	{
		return visibleRowCount;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	protected String getQuery()
	{
		return query;
	}

	public void setQueryLanguage(QueryLanguage queryLanguage)
	{
		this.queryLanguage = queryLanguage;
	}

	public QueryLanguage getQueryLanguage()
	{
		return queryLanguage;
	}

	public void setMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	protected int getMaxResults()
	{
		return maxResults;
	}

	/**
	 * @param thumbnails
	 *            sets if thumbnails was requested or not
	 */
	public void setThumbnails(boolean thumbnails)
	{
		this.thumbnails = thumbnails;
	}

	protected boolean isThumbnails()
	{
		return thumbnails;
	}

	public void setIncludePrivateWorkingCopies(boolean includePrivateWorkingCopies)
	{
		this.includePrivateWorkingCopies = includePrivateWorkingCopies;
	}

	@Required
	public void setRemoteService(RemoteService remoteService)
	{
		this.remoteService = remoteService;
	}

	protected boolean isOnline()
	{
		return remoteService.isOnline();
	}

	protected boolean isOffline()
	{
		return !isOnline();
	}

	@Override
	@Action(enabledProperty = "refreshEnabled")
	public void refresh()
	{
		// The task is only started when the service is online and the content has been built,
		// because it writes into the list model. super.refresh runs in every case.
		if (isOnline() && isControlCreated())
		{
			ApplicationTask<List<ElementReference>, Object> task = createRefreshTask();

			// The blocker uses scope NONE and a blocking-dialog delay of 2000, and it is attached
			// to the task before execution.
			DefaultInputBlocker blocker = new DefaultInputBlocker(task, Task.BlockingScope.NONE, getRootComponent());
			blocker.setBlockingDialogDelay(2000);
			task.setInputBlocker(blocker);

			getApplication().getContext().getTaskService().execute(task);
		}
		super.refresh();
	}

	public boolean isRefreshEnabled()
	{
		// The refresh action is enabled purely by online state, whatever the selection.
		return isOnline();
	}

	@Override
	protected JToolBar createHeaderToolBar()
	{
		JToolBar toolBar = super.createHeaderToolBar();

		ActionMap actionMap = getActionMap();

		toolBar.add(actionMap.get("refresh"));
		toolBar.addSeparator();

		toolBar.add(actionMap.get("openRemote"));
		toolBar.add(actionMap.get("editRemote"));
		toolBar.addSeparator();

		toolBar.add(actionMap.get("showInExplorer"));

		return toolBar;
	}

	@Override
	protected JComponent createContent()
	{
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel panel = factory.createPanel(new BorderLayout());

		model = new ElementReferenceListModel<ElementReference>();

		list = factory.createList(model);

		// Applies the orientation and row count stored before the list existed.
		list.setLayoutOrientation(layoutOrientation);
		list.setVisibleRowCount(visibleRowCount);

		// cell renderer
		ElementReferenceListCellRenderer renderer = new ElementReferenceListCellRenderer(getLabelProvider());
		// Thumbnails or plain icons are chosen once, when the content is built. Later calls to
		// setThumbnails do not change an existing list.
		renderer.setIconType(isThumbnails() ? ConfigurableLabelProvider.IconType.THUMBNAIL
				: ConfigurableLabelProvider.IconType.ICON);

		list.setCellRenderer(renderer);

		// context menu
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// An open trigger goes to open(); any other press is checked as a popup trigger.
				// The popup is checked on both press and release because platforms differ in which
				// of the two carries it.
				if (MouseSupport.isOpenTrigger(e))
				{
					open();
				}
				else
				{
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopup(e);
			}

			private void showPopup(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					// With zero or one row selected, the clicked row becomes the selection so the
					// menu acts on it. A multiple selection is kept. locationToIndex gives -1 when
					// there is no row, as in an empty list.
					if (list.getSelectedIndices().length <= 1)
					{
						int index = list.locationToIndex(e.getPoint());
						if (index > -1)
						{
							list.setSelectedIndex(index);
						}
					}
					JPopupMenu menu = createContextMenu();

					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Every selection change re-fires actions-changed so the selection-dependent
				// enabled properties are evaluated again.
				ActionSupport.fireActionsChanged(QueryDashboardComponent.this);
			}
		});

		list.setToolTipValue(new Value<Row, String>()
		{
			public String getValue(Row row)
			{
				// Only ElementReference values get a tooltip; anything else returns null.
				Object value = list.getElementAt(row.getIndex());
				if (value instanceof ElementReference)
				{
					return getLabelProvider().getLabel((ElementReference) value,
							ConfigurableLabelProvider.LabelType.TOOLTIP);
				}
				return null;
			}
		});

		// actions
		ActionMap actionMap = getActionMap();

		// Copies the component's actions into the list's action map so the key bindings below
		// resolve while the list has focus.
		ActionSupport.putAll(actionMap, list.getActionMap());

		InputMap inputMap = list.getInputMap();

		// [ENTER]
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "showInExplorer");
		// [F2]
		inputMap.put(KeyStroke.getKeyStroke("F2"), "showInExplorer");
		// [F3]
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		// [F4]
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");
		// [F5]
		inputMap.put(KeyStroke.getKeyStroke("F5"), "refresh");

		JScrollPane scrollPane = factory.createScrollPane(list);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	protected XList getList()
	{
		return list;
	}

	protected JPopupMenu createContextMenu()
	{
		return new XDynamicPopupMenu()
		{
			private static final long serialVersionUID = 1L;

			// The menu is filled from the component's action map, so its items share the same
			// enabled states as the toolbar.
			protected void load()
			{
				ActionMap actionMap = QueryDashboardComponent.this.getActionMap();
				add(actionMap.get("open"));
				add(actionMap.get("openWindow"));
				addSeparator();
				add(actionMap.get("openRemote"));
				add(actionMap.get("editRemote"));
				addSeparator();
				add(actionMap.get("showInExplorer"));
			}
		};
	}

	public ApplicationTask<List<ElementReference>, Object> createRefreshTask()
	{
		return new ApplicationTask<List<ElementReference>, Object>()
		{
			// Holds the result only if succeeded ran. finished clears the selection and replaces
			// the model only when a result was stored; otherwise the old entries stay. A new task,
			// and so a fresh result field, is made for each refresh.
			private List<ElementReference> result;

			protected List<ElementReference> doInBackground() throws Exception
			{
				return query();
			}

			protected void succeeded(List<ElementReference> result)
			{
				this.result = result;
			}

			protected void finished()
			{
				if (list != null)
				{
					list.clearSelection();
				}
				if (result != null)
				{
					model.setAll(result);
				}
				super.finished();
			}
		};
	}

	protected List<ElementReference> query()
	{
		// When offline, the result is an empty list and the remote service is not called.
		if (remoteService.isOffline())
		{
			return new ArrayList<ElementReference>();
		}

		QueryLanguage language = getQueryLanguage();
		String query = getQuery();
		ElementReferenceFilter filter = includePrivateWorkingCopies ? ElementReferenceFilter.TRUE_FILTER : ElementReferenceFilter.NO_PWC;
		if (QueryLanguage.CMIS == language)
		{
			QueryParameters parameters = new QueryParameters();
			PageIterator<ElementReference> page = remoteService.query(query, parameters);
			return PageIteratorSupport.getResult(page, getMaxResults(), filter);
		}
		else if (QueryLanguage.FTS == language)
		{
			// support for fts-alfresco queries
			SearchContext context = SearchContext.create(null, query);
			// The query string is parsed into a search context, whose option builds the search
			// queries for the repository; root and text come from the parsed context.
			SearchOption option = context.getOption();
			SearchQueries queries = option.createQueries(remoteService.getRepository());
			queries.setRoot(context.getRoot());
			queries.setText(context.getSearchText());

			PageIterator<ElementReference> page = remoteService.search(queries);
			return PageIteratorSupport.getResult(page, getMaxResults(), filter);
		}
		else
		{
			// Any other language, including null, ends in an ApplicationException.
			throw new ApplicationException("Unsupported query language:" + language);
		}
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openEnabled")
	public void open()
	{
		// Open is an alias for showInExplorer and shares its enabled check.
		showInExplorer();
	}

	public boolean isOpenEnabled()
	{
		return isShowInExplorerEnabled();
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "showInExplorerEnabled")
	public void showInExplorer()
	{
		ElementReference reference = getSelectedReference();
		if (reference == null)
		{
			return;
		}
		getWindow().showPage("repositoryExplorerPage", reference);
	}

	public boolean isShowInExplorerEnabled()
	{
		if (isOffline())
		{
			return false;
		}
		// Requires exactly one selected row.
		if (!isSingleSelection())
		{
			return false;
		}
		return getSelectedReference() != null;
	}

	protected boolean isSingleSelection()
	{
		return list != null && list.getSelectedIndices().length == 1;
	}

	protected ElementReference getSelectedReference()
	{
		// getSelectedValue gives the first selected row, or null if nothing is selected. The cast
		// assumes the model holds only ElementReference values.
		return list == null ? null : (ElementReference) list.getSelectedValue();
	}

	protected DocumentReference getSelectedDocumentReference()
	{
		ElementReference reference = getSelectedReference();
		// Returns null when nothing is selected or the selection is not a document.
		return (DocumentReference) (reference instanceof DocumentReference ? reference : null);
	}

	protected DocumentReference[] getSelectedDocumentReferences()
	{
		return getSelectedReferences(DocumentReference.class);
	}

	protected <T> T[] getSelectedReferences(Class<T> type)
	{
		// Keeps the selected values that are instances of type, in selection order, and returns
		// them as a typed array. With no list or no matching selection, the array is empty rather
		// than null.
		List<T> references = new ArrayList<T>();
		if (list != null)
		{
			Object[] values = list.getSelectedValues();
			if (ArrayUtils.isNotEmpty(values))
			{
				for (Object value : values)
				{
					if (type.isInstance(value))
					{
						references.add((T) value);
					}
				}
			}
		}
		return Iterables.toArray(references, type);
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openWindowEnabled")
	public void openWindow()
	{
		ElementReference reference = getSelectedReference();
		if (reference == null)
		{
			return;
		}
		WindowRegistry registry = getApplication().getWindowRegistry();
		// canCreate is checked again here because the enabled state may be stale when the action
		// runs.
		if (!registry.canCreate())
		{
			return;
		}
		registry.create().showPage("repositoryExplorerPage", reference);
	}

	public boolean isOpenWindowEnabled()
	{
		if (isOffline())
		{
			return false;
		}
		// Unlike the other checks, this one does not require a single selection, so with several
		// rows selected the action uses the first one.
		ElementReference reference = getSelectedReference();
		if (reference == null)
		{
			return false;
		}
		WindowRegistry registry = getApplication().getWindowRegistry();
		if (!registry.canCreate())
		{
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "editRemoteEnabled")
	public void editRemote()
	{
		ElementReference reference = getSelectedReference();
		if (reference == null)
		{
			return;
		}
		// References that are not documents are ignored without any message.
		if (reference instanceof DocumentReference)
		{
			editRemote((DocumentReference) reference);
		}
	}

	public boolean isEditRemoteEnabled()
	{
		if (isOffline())
		{
			return false;
		}
		if (!isSingleSelection())
		{
			return false;
		}
		ElementReference reference = getSelectedReference();
		if (reference == null)
		{
			return false;
		}
		// Editing is only enabled for a single selected document.
		return reference instanceof DocumentReference;
	}

	protected void editRemote(DocumentReference reference)
	{
		remoteService.edit(reference, null);
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openRemoteEnabled")
	public void openRemote()
	{
		ElementReference reference = getSelectedReference();
		// A null selection is handled inside openRemote(ElementReference).
		openRemote(reference);
	}

	public boolean isOpenRemoteEnabled()
	{
		if (isOffline())
		{
			return false;
		}
		if (!isSingleSelection())
		{
			return false;
		}
		return getSelectedReference() != null;
	}

	protected void openRemote(ElementReference reference)
	{
		if (reference == null)
		{
			return;
		}
		remoteService.open(reference, null);
	}

	@Override
	protected void doOnEvent(ApplicationEvent event)
	{
		// Events are ignored until the content exists, since refresh needs the list.
		if (event == null || !isControlCreated())
		{
			return;
		}
		// Only events raised by other dashboard components count, so this component's own events
		// do not trigger a refresh of itself.
		if (event.getSource() != this && event.getSource() instanceof DashboardComponent)
		{
			if (event instanceof ElementReferenceEvent)
			{
				ElementReferenceEvent refEvent = (ElementReferenceEvent) event;
				ElementReferenceEvent.ElementReferenceEventType type = refEvent.getType();
				// Only MODIFY and REMOVE events refresh the list; other event types are ignored.
				if (type == ElementReferenceEvent.ElementReferenceEventType.MODIFY
						|| type == ElementReferenceEvent.ElementReferenceEventType.REMOVE)
				{
					refresh();
				}
			}
		}
	}
}
