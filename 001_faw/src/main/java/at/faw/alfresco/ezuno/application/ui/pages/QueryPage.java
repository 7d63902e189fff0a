/*
 * Builds a page with an SQL-highlighted query editor above a paged results table, and runs the
 * editor's query against the remote service in a background task. createControl builds the editor
 * and the table and installs an empty model. doCreatePageToolBar adds the execute and paging
 * actions and a page-size control. executeQuery fetches a page iterator and swaps in a new table
 * model. The paging tasks move through that model and then refire action state, so each
 * enabledProperty getter is read again against the current model.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.components.PageSizePanel;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.table.ExcelAdapter;
import at.faw.alfresco.ezuno.application.ui.table.QueryResultTableModel;
import at.faw.alfresco.ezuno.common.rsyntax.AlfrescoCMISQLCompletionProvider;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.support.ApplicationType;
import at.faw.swing.XTable;

import java.awt.BorderLayout;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class QueryPage extends AbstractPage {

	private RemoteService remoteService;
	private RSyntaxTextArea queryTextArea;
	private PageSizePanel pageSizePanel;
	private XTable resultsTable;

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	@Override
	public JToolBar doCreatePageToolBar() {
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		JToolBar toolBar = factory.createToolBar();
		toolBar.add(actionMap.get("executeQuery"));

		// The panel is created here rather than in createControl, and executeQuery reads its page
		// size, so the toolbar has to exist before a query runs.
		pageSizePanel = new PageSizePanel(100, false);
		
		toolBar.add(pageSizePanel.getControl());
		
		toolBar.addSeparator();
		toolBar.add(actionMap.get("firstPage"));
		toolBar.add(actionMap.get("prevPage"));
		toolBar.add(actionMap.get("nextPage"));
		
		return toolBar;
	}

	@Action(enabledProperty = "nextPageEnabled")
	public SimpleApplicationTask nextPage() {
		// Paging runs off the calling thread. When it finishes, firing actionsChanged makes the
		// toolbar re-read isNextPageEnabled and the other getters for the new position.
		return new SimpleApplicationTask() {
			@Override
			protected Object doInBackground() throws Exception {
				QueryPage.this.getModel().nextPage();
				return null;
			}
			
			@Override
			protected void finished() {
				super.finished();
				
				ActionSupport.fireActionsChanged(QueryPage.this);
			}
		};
	}

	public boolean isNextPageEnabled() {
		return getModel().hasNextPage();
	}

	@Action(enabledProperty = "prevPageEnabled")
	public SimpleApplicationTask prevPage() {
		return new SimpleApplicationTask() {
			@Override
			protected Object doInBackground() throws Exception {
				QueryPage.this.getModel().prevPage();
				return null;
			}
			
			@Override
			protected void finished() {
				super.finished();
				
				ActionSupport.fireActionsChanged(QueryPage.this);
			}
		};
	}

	public boolean isPrevPageEnabled() {
		return getModel().hasPrevPage();
	}

	@Action(enabledProperty = "firstPageEnabled")
	public SimpleApplicationTask firstPage() {
		return new SimpleApplicationTask() {
			@Override
			protected Object doInBackground() throws Exception {
				QueryPage.this.getModel().firstPage();
				return null;
			}
			
			@Override
			protected void finished() {
				super.finished();
				
				ActionSupport.fireActionsChanged(QueryPage.this);
			}
		};
	}

	/**
	 * The first-page jump is enabled by the same test as prev, so it is off exactly when there is
	 * no previous page.
	 */
	public boolean isFirstPageEnabled() {
		return getModel().hasPrevPage();
	}

	@Action(enabledProperty = "lastPageEnabled")
	public SimpleApplicationTask lastPage() {
		return new SimpleApplicationTask() {
			@Override
			protected Object doInBackground() throws Exception {
				QueryPage.this.getModel().lastPage();
				return null;
			}
			
			@Override
			protected void finished() {
				super.finished();
				
				ActionSupport.fireActionsChanged(QueryPage.this);
			}
		};
	}

	/**
	 * A page count of -1 keeps the last-page jump disabled even when hasNextPage is true. The jump
	 * is offered only when the total is known.
	 */
	public boolean isLastPageEnabled() {
		return getModel().getPages() != -1 && getModel().hasNextPage();
	}

	/**
	 * The cast holds because both models this class installs are QueryResultTableModel. It fails
	 * with a NullPointerException if called before createControl has set resultsTable.
	 */
	protected QueryResultTableModel getModel() {
		return (QueryResultTableModel) resultsTable.getModel();
	}

	@Override
	public void onAboutToShow() {
	}

	@Override
	public void onAboutToHide() {
	}
	
	@Action
	public ApplicationTask<QueryResultTableModel, Object> executeQuery() {
		return new ApplicationTask<QueryResultTableModel, Object>() {
			@Override
			protected QueryResultTableModel doInBackground() throws Exception {
				// the selected text takes precedence over the whole editor content
				String query = queryTextArea.getSelectedText();
				// A null or whitespace-only selection falls back to the whole editor text.
				// Selecting one statement in an editor holding several runs just that statement.
				if (StringUtils.isBlank(query)) {
					query = queryTextArea.getText();
				}
				// trimToEmpty turns a null text into "", so the service is never passed null.
				query = StringUtils.trimToEmpty(query);

				PageIterator<QueryResult> result = remoteService
						.query(query);

				// Each run builds a fresh model, so the paging position of the previous result is
				// discarded.
				return new QueryResultTableModel(result, pageSizePanel.getPageSize());
			}
			
			@Override
			protected void succeeded(QueryResultTableModel model) {
				// The model is swapped before actions are refired, so the paging getters read the
				// new result. packAll then sizes the columns to the new content.
				resultsTable.setModel(model);
				ActionSupport.fireActionsChanged(QueryPage.this);
				resultsTable.packAll();
				
				super.succeeded(model);
			}
		};
	}
	
	@Override
	protected JComponent createControl() {
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		ContentArea area = new ContentArea();
		area.setLayout(ApplicationType.DEFAULT, DashboardLayouts.MASTER_DETAIL_LAYOUT_VERTICAL);

		JPanel queryPanel = factory.createPanel(new BorderLayout());

		RTextScrollPane sp = factory.createEditor();
		queryTextArea = (RSyntaxTextArea) sp.getTextArea();
		queryTextArea.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_SQL);
		// The page's actions are combined with the editor's action map, so the F5 binding below
		// can resolve "executeQuery" by name while the editor has focus.
		ActionSupport.putAll(actionMap, queryTextArea.getActionMap());
		InputMap inputMap = queryTextArea.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("F5"), "executeQuery");
				
		AutoCompletion completion = new AutoCompletion(
				new AlfrescoCMISQLCompletionProvider());
		completion.install(queryTextArea);

		queryPanel.add(sp, BorderLayout.CENTER);

		// An empty iterator and page size 0 give getModel and the paging getters a valid model
		// before any query has run.
		resultsTable = factory.createTable(new QueryResultTableModel(
				new EmptyPageIterator<QueryResult>(), 0));
		resultsTable.setColumnControlVisible(true);
		resultsTable.setHorizontalScrollEnabled(true);

		ExcelAdapter.install(resultsTable);

		JScrollPane tableScrollPane = factory.createScrollPane(resultsTable, 20, 30);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder());

		// The "master" and "detail" constraints place the editor above the results in the vertical
		// master-detail layout.
		area.add(queryPanel, "master");
		area.add(tableScrollPane, "detail");

		return area.getControl();
	}
}
