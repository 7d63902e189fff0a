/*
 * Extends the single-query dashboard so a toolbar combo box can switch among several configured
 * queries, and adds actions that switch the list between list and grid layout. createContent wraps
 * the inherited list content. It fills in blank query names from the resource map, falling back to
 * the id, then loads the first query's language, text and working-copy flag into the inherited
 * state. Each later selection loads the chosen query the same way and refreshes. getQueries must
 * return a non-null list before createContent runs, because it is dereferenced without a check.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.model.remote.QueryLanguage;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.DynamicComboBoxModel;
import at.faw.swing.XList;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.apache.commons.lang3.StringUtils;

public class QueriesDashboardComponent extends QueryDashboardComponent
{
	private List<Query> queries;

	public void setQueries(List<Query> queries)
	{
		this.queries = queries;
	}

	public List<Query> getQueries()
	{
		return queries;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "gridView")
	public void listView()
	{
		// The row count is set before the orientation because the overridden setLayoutOrientation
		// pushes getVisibleRowCount to the list. With the default maxResults of 20, the list shows
		// 20 rows.
		setVisibleRowCount(getMaxResults());
		setLayoutOrientation(JList.VERTICAL);

		// Fire because enabled state has changed for other action
		ActionSupport.fireActionsChanged(this);
	}

	@SuppressWarnings("unused")
	public boolean isListView()
	{
		// Any orientation other than HORIZONTAL_WRAP counts as list view. This value is the
		// enabled property of gridView.
		return getLayoutOrientation() != JList.HORIZONTAL_WRAP;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "listView")
	public void gridView()
	{
		// With HORIZONTAL_WRAP, a visible row count of zero lets the Swing list wrap cells to fill
		// the available width.
		setVisibleRowCount(0);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);

		// Fire because enabled state has changed for other action
		ActionSupport.fireActionsChanged(this);
	}

	@SuppressWarnings("unused")
	public boolean isGridView()
	{
		return getLayoutOrientation() == JList.HORIZONTAL_WRAP;
	}

	@Override
	public void setLayoutOrientation(final int layoutOrientation)
	{
		// The list is null until createContent runs, so before that only the stored field changes,
		// and the base createContent applies it later. The row count goes in first so the list
		// lays out with both values.
		XList list = getList();
		if (list != null)
		{
			list.setVisibleRowCount(getVisibleRowCount());
			list.setLayoutOrientation(layoutOrientation);
		}
		super.setLayoutOrientation(layoutOrientation);
	}

	@Override
	protected int getLayoutOrientation()
	{
		// Once the list exists, its own orientation is reported, so the enabled states of the two
		// view actions follow what is actually shown.
		XList list = getList();
		if (list != null)
		{
			return list.getLayoutOrientation();
		}
		return super.getLayoutOrientation();
	}

	@Override
	protected JComponent createContent()
	{
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel container = factory.createPanel(new BorderLayout(0, 0));
		container.add(super.createContent(), BorderLayout.CENTER);

		ResourceMap resourceMap = getResourceMap();
		ActionMap actionMap = getActionMap();

		JToolBar header = factory.createToolBar();
		factory.setControlBorder(header, 0, 0, 1, 0, 1, 3, 1, 0);
		// Query Selector
		final List<Query> queries = getQueries();
		// Only blank names are replaced, and the Query objects themselves are changed. For
		// example, a query with a null name, id "recent" and no resource entry ends up named
		// "recent".
		if (!queries.isEmpty())
		{
			// configure name from resources
			for (Query query : queries)
			{
				String name = query.getName();
				if (StringUtils.isBlank(name))
				{
					name = resourceMap.getString(query.getId());
					if (StringUtils.isBlank(name))
					{
						name = query.getId();
					}
					query.setName(name);
				}
			}
		}

		JComboBox<Query> selector = factory.createComboBox();
		DynamicComboBoxModel<Query> model = new DynamicComboBoxModel<Query>();
		model.setElements(queries);
		selector.setModel(model);

		// For an empty list the initial query is null, and setQuery(null) leaves the inherited
		// query settings untouched.
		Query initial = queries.isEmpty() ? null : queries.get(0);
		setQuery(initial);
		selector.setSelectedItem(initial);
		selector.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				int state = e.getStateChange();
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one, so filtering on SELECTED refreshes once per change.
				if (state == ItemEvent.SELECTED)
				{
					Query query = (Query) e.getItem();
					setQuery(query);
					refresh();
				}
			}
		});
		// Capping the maximum size at the preferred size stops the toolbar from stretching the
		// combo box. The glue after it pushes the view buttons to the right edge.
		selector.setMaximumSize(selector.getPreferredSize());

		header.add(selector);

		header.add(Box.createHorizontalGlue());

		header.add(actionMap.get("listView"));
		header.add(actionMap.get("gridView"));

		container.add(header, BorderLayout.NORTH);
		return container;
	}

	/**
	 * Copies a query's settings into the inherited fields that query() reads, and ignores null.
	 */
	protected void setQuery(Query query)
	{
		if (query != null)
		{
			setQueryLanguage(query.getLanguage());
			// This resolves to the inherited setQuery(String) overload, not to this method.
			setQuery(query.getQuery());
			setIncludePrivateWorkingCopies(query.isIncludePrivateWorkingCopies());
		}
	}

	/**
	 * A query used in QueriesDashboardComponent.
	 */
	public static class Query
	{
		private String id;
		private String name;
		private String query;
		private boolean includePrivateWorkingCopies;
		/**
		 * Queries default to CMIS unless setLanguage is called.
		 */
		private QueryLanguage language = QueryLanguage.CMIS;

		public Query(String id)
		{
			this.id = id;
		}

		public Query(String id, String query)
		{
			this(id);
			this.query = query;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getQuery()
		{
			return query;
		}

		public void setQuery(String query)
		{
			this.query = query;
		}

		public void setIncludePrivateWorkingCopies(boolean includePrivateWorkingCopies)
		{
			this.includePrivateWorkingCopies = includePrivateWorkingCopies;
		}

		public boolean isIncludePrivateWorkingCopies()
		{
			return includePrivateWorkingCopies;
		}

		public void setLanguage(QueryLanguage language)
		{
			this.language = language;
		}

		public QueryLanguage getLanguage()
		{
			return language;
		}

		@Override
		public String toString()
		{
			// The combo box shows this text, so it stays null until a name is set or filled in by
			// createContent.
			return getName();
		}
	}
}
