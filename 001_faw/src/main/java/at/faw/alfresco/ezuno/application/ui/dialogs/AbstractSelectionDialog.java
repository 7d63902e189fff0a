/*
 * Two-list picker dialog: a background search fills the source list, the select and unselect
 * actions move items between the source and target lists, and on finish the target list's items,
 * in their current order, become the List result. createContent builds both lists, their toolbars
 * and one shared listener that, on any selection or data change in either list, schedules a
 * refresh of the actions' enabled states. Subclasses supply loadSourceElements and may replace the
 * renderer, the split layout or the onSelectionChanged hook. createContent must run before the
 * list, search or move methods are used, because it creates sourceList, targetList and splitPane.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.ListAction;
import at.faw.alfresco.ezuno.application.ui.list.ListModel;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.MultiSplitLayout;

public abstract class AbstractSelectionDialog<R> extends AbstractDialog<List<R>>
{
	private XList sourceList;
	private XList targetList;
	private JXMultiSplitPane splitPane;
	/**
	 * Read in createContent to decide whether the move buttons are added, and again by
	 * isMoveUpEnabled and isMoveDownEnabled, so it must be set before the content is built for the
	 * toolbar to match.
	 */
	private boolean moveEnabled;
	/**
	 * When false, isSelectEnabled allows only one selected source item, and only while the target
	 * is still empty.
	 */
	private boolean multiSelectionEnabled;
	/**
	 * When false, addSource hides values already in the target; it defaults to false since the
	 * constructor never sets it.
	 */
	private boolean duplicateSelectionEnabled;

	/**
	 * Defaults: OK and Cancel buttons, multi-selection on, reordering on.
	 */
	public AbstractSelectionDialog()
	{	
		setOptions(new String[] {OK_OPTION, CANCEL_OPTION});
		setMultiSelectionEnabled(true);
		setMoveEnabled(true);
	}

	@Override
	public ListResult<R> show(Component parentComponent)
	{
		// Narrows the declared result type to ListResult, which is what onFinish builds.
		return (ListResult<R>)super.show(parentComponent);
	}

	@Override
	protected JComponent createContent()
	{
		ActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel panel = factory.createPanel(new BorderLayout(10, 10));
			JPanel searchPanel = factory.createPanel(new BorderLayout());
				String prompt = resourceMap.getString("dialog.search.prompt.text");
				JTextField searchField = factory.createSearchField(prompt, JXSearchField.SearchMode.REGULAR, getClass().getSimpleName());
				searchPanel.add(searchField, BorderLayout.CENTER);
			panel.add(searchPanel, BorderLayout.NORTH);
			JPanel sourcePanel = factory.createPanel(new BorderLayout());
				ListModel<R> sourceModel = new ListModel<R>();
				sourceList = factory.createList(sourceModel);
				JScrollPane sourceScrollPane = factory.createScrollPane(sourceList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				sourceList.setCellRenderer(getCellRenderer());
				sourcePanel.add(sourceScrollPane, BorderLayout.CENTER);
				JToolBar sourceToolBar = factory.createToolBar(JToolBar.VERTICAL);
					sourceToolBar.add(actionMap.get("select"));
				sourcePanel.add(sourceToolBar, BorderLayout.EAST);			
			JPanel targetPanel = factory.createPanel(new BorderLayout());
				ListModel<R> targetModel = new ListModel<R>();
				targetList = factory.createList(targetModel);
				JScrollPane targetScrollPane = factory.createScrollPane(targetList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				targetList.setCellRenderer(getCellRenderer());
				targetPanel.add(targetScrollPane, BorderLayout.CENTER);
				JToolBar targetToolBar = factory.createToolBar(JToolBar.VERTICAL);
					targetToolBar.add(actionMap.get("unselect"));
					// Checked only once here, so turning moving on after the content exists adds
					// no buttons.
					if(isMoveEnabled())
					{
						targetToolBar.add(actionMap.get("moveUp"));
						targetToolBar.add(actionMap.get("moveDown"));
					}
				targetPanel.add(targetToolBar, BorderLayout.EAST);
			// The constraints master and detail name leaves of the layout model, so an overriding
			// createLayout must provide leaves with these names.
			splitPane = factory.createMultiSplitPane(createLayout());
			splitPane.add(sourcePanel, "master");
			splitPane.add(targetPanel, "detail");
			factory.setControlBorder(splitPane, 1);
		panel.add(splitPane, BorderLayout.CENTER);

		// The search task reads its query from the event's action command, which for a text field
		// is its current text unless a command has been set.
		searchField.setAction(getActionMap().get("search"));

		// A single listener serves both lists and both models, so any change on either side
		// re-evaluates all enabled states.
		ActionSyncListener listener = new ActionSyncListener();
		sourceList.addListSelectionListener(listener);
		targetList.addListSelectionListener(listener);
		sourceModel.addListDataListener(listener);
		targetModel.addListDataListener(listener);

		new ListAction(sourceList, actionMap.get("select"));
		new ListAction(targetList, actionMap.get("unselect"));

		return panel;
	}

	protected MultiSplitLayout createLayout()
	{
		MultiSplitLayout layout = new MultiSplitLayout();
		layout.setModel(DashboardLayouts.MASTER_DETAIL_LAYOUT_HORIZONTAL);
		return layout;
	}

	/**
	 * Runs the same search action as the search field, passing the text as the action command so
	 * loadSourceElements receives it.
	 */
	protected void searchNow(String search)
	{
		getActionMap().get("search").actionPerformed(new ActionEvent(this, 0, search));
	}

	/**
	 * loadSourceElements runs in doInBackground; on success the result replaces the source
	 * contents, and the dividers are frozen where they are, so that new content does not re-lay
	 * the split from preferred sizes.
	 */
	@at.faw.application.Action
	public ApplicationTask<List<R>, R> search(ActionEvent event)
	{
		return new ApplicationTask<List<R>, R>()
		{
			protected List<R> doInBackground() throws Exception
			{
				return loadSourceElements(event.getActionCommand());
			}

			@Override
			protected void succeeded(List<R> result)
			{
				splitPane.getMultiSplitLayout().setFloatingDividers(false);
				setSource(result);
			}
		};
	}

	/**
	 * Pairs the chosen option with the target items whatever that option is, so callers must check
	 * the option before using the list.
	 */
	@Override
	protected ListResult<R> onFinish()
	{
		ListModel<R> model = getModel(getTargetList());
		ListResult<R> result = new ListResult<R>(getOption(), model.toList());
		return result;
	}

	public void setDuplicateSelectionEnabled(boolean duplicateSelectionEnabled)
	{
		this.duplicateSelectionEnabled = duplicateSelectionEnabled;
	}

	public boolean isDuplicateSelectionEnabled()
	{
		return duplicateSelectionEnabled;
	}

	public void setMultiSelectionEnabled(boolean multiSelectionEnabled)
	{
		this.multiSelectionEnabled = multiSelectionEnabled;
	}

	public boolean isMultiSelectionEnabled()
	{
		return multiSelectionEnabled;
	}

	public void setMoveEnabled(boolean moveEnabled)
	{
		this.moveEnabled = moveEnabled;
	}

	public boolean isMoveEnabled()
	{
		return moveEnabled;
	}

	/**
	 * Each value goes through addSource, so the duplicate filter is applied again after every
	 * search; values must not be null, since the loop iterates it.
	 */
	protected void setSource(List<R> values)
	{
		clearSource();

		for(R value:values)
		{
			addSource(value);
		}
	}

	protected void clearSource()
	{
		// Clearing the selection first leaves no selected index pointing at a row that is about to
		// be removed.
		sourceList.clearSelection();
		ListModel<R> sourceModel = getModel(getSourceList());
		sourceModel.clear();
	}

	/**
	 * Example with duplicates disabled: the target holds A and the search returns A and B, so the
	 * source shows only B.
	 */
	protected void addSource(R value)
	{
		ListModel<R> sourceModel = getModel(getSourceList());

		if(!isDuplicateSelectionEnabled())
		{
			ListModel<R> targetModel = getModel(getTargetList());
			if(!targetModel.contains(value))
			{
				sourceModel.add(value);
			}
		}
		else
		{
			sourceModel.add(value);
		}
	}

	protected void removeSource(R value)
	{
		ListModel<R> sourceModel = getModel(getSourceList());
		if(sourceModel.contains(value))
		{
			sourceModel.remove(value);
		}
	}

	protected void removeTarget(R value)
	{
		ListModel<R> targetModel = getModel(getTargetList());
		if(targetModel.contains(value))
		{
			targetModel.remove(value);
		}
	}

	/**
	 * The target never receives a value it already holds, even with duplicates enabled; in that
	 * case select just takes the item out of the source.
	 */
	protected void addTarget(R value)
	{
		ListModel<R> targetModel = getModel(getTargetList());
		if(!targetModel.contains(value))
		{
			targetModel.add(value);
		}
	}

	/**
	 * getSelectedIndex gives the lowest selected row, so only that row moves; isMoveUpEnabled
	 * requires only a selection, so at row 0 the call still reaches move with -1.
	 */
	@at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "moveUpEnabled")
	public void moveUp()
	{
		int i = targetList.getSelectedIndex();
		getModel(getTargetList()).move(i, -1);
	}

	/**
	 * Named by the action's enabledProperty; it checks for a selection, not for the row's
	 * position.
	 */
	public boolean isMoveUpEnabled()
	{
		if(!isMoveEnabled()) return false;

		int i = targetList.getSelectedIndex();
		if(i < 0) return false;

		return true;
	}

	@at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "moveDownEnabled")
	public void moveDown()
	{
		int i = targetList.getSelectedIndex();
		getModel(getTargetList()).move(i, 1);
	}

	public boolean isMoveDownEnabled()
	{
		if(!isMoveEnabled()) return false;

		int i = targetList.getSelectedIndex();
		if(i < 0) return false;

		return true;
	}
	
	/**
	 * The selected values are copied into an array before the loop, so removing items from the
	 * source does not disturb the iteration.
	 */
	@at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "selectEnabled")
	public void select(ActionEvent event)
	{
		Object[] values = sourceList.getSelectedValues();
		for(Object value:values)
		{
			@SuppressWarnings("unchecked")
			R target = (R)value;
			addTarget(target);
			removeSource(target);
		}
	}

	/**
	 * Needs at least one selected source row; in multi-selection mode, for example, three selected
	 * rows keep it enabled.
	 */
	public boolean isSelectEnabled()
	{
		int[] selection = sourceList.getSelectedIndices();
		if(selection.length == 0) return false;

		// In single-selection mode, select is disabled as soon as the target holds an item or
		// more than one source item is selected.
		if(!isMultiSelectionEnabled() && (hasResult() || selection.length > 1)) return false;

		return true;
	}

	/**
	 * Removes rows from the highest index down; for a selection of rows 1 and 3, row 3 goes first
	 * so row 1 keeps its index. Unselected items are not put back in the source and reappear only
	 * after the next search.
	 */
	@at.faw.application.Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "unselectEnabled")
	public void unselect()
	{
		int[] selection = targetList.getSelectedIndices();
		ListModel<R> targetModel = getModel(getTargetList());
		for(int i=selection.length-1; i>=0; i--)
		{
			targetModel.remove(selection[i]);
		}
	}

	public boolean isUnselectEnabled()
	{
		int[] selection = targetList.getSelectedIndices();
		if(selection.length == 0) return false;

		return true;
	}
	
	/**
	 * On top of the base conditions, OK stays disabled until the target holds at least one item.
	 */
	@Override
	public boolean isOkEnabled()
	{
		if(!super.isOkEnabled()) return false;
		
		if(!hasResult()) return false;

		return true;
	}

	protected boolean hasResult()
	{
		ListModel<R> targetModel = getModel(getTargetList());
		return !targetModel.isEmpty();
	}

	protected ListCellRenderer<?> getCellRenderer()
	{
		return new DefaultListCellRenderer();
	}

	/**
	 * Called from the search task's doInBackground with the query text; the returned list must not
	 * be null, since setSource iterates it.
	 */
	protected abstract List<R> loadSourceElements(String searchText);

	/**
	 * The cast holds for both lists because createContent builds them on ListModel instances;
	 * replacing a list's model with another type would make this fail.
	 */
	protected ListModel<R> getModel(JList<R> list)
	{
		return (ListModel<R>)list.getModel();
	}

	protected JList<R> getSourceList()
	{
		return sourceList;
	}

	protected JList<R> getTargetList()
	{
		return targetList;
	}

	/**
	 * Sends selection and data events from both lists to one refresh of the enabled states, and
	 * forwards selection changes to the subclass hook.
	 */
	private class ActionSyncListener implements ListSelectionListener, ListDataListener
	{
		public void intervalAdded(ListDataEvent e)
		{
			updateActions();				
		}

		public void intervalRemoved(ListDataEvent e)
		{
			updateActions();				
		}

		public void contentsChanged(ListDataEvent e)
		{
			updateActions();
		}

		/**
		 * Runs for every selection event, including those fired while the selection is still
		 * adjusting, and passes the list that changed.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			updateActions();

			@SuppressWarnings("unchecked")
			JList<R> list = (JList<R>)e.getSource();
			onSelectionChanged(list);
		}

		/**
		 * Deferred with invokeLater so the enabled getters run after the current event, when both
		 * the model and the selection reflect the change.
		 */
		public void updateActions()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ActionSupport.fireActionsChanged(AbstractSelectionDialog.this);
				}
			});
		}
	}

	/**
	 * Hook that does nothing by default; it is called on each selection change in either list.
	 */
	protected void onSelectionChanged(JList<R> list)
	{
	}
}
