/*
 * Shows a search field above a list and returns the entries the user selected together with the
 * closing option. Typing in the field or calling searchNow runs the search action. Its task gets
 * matching items through the subclass's load method and then refills the list. Each selection
 * change copies the selected values into the result, which onFinish wraps in a ListResult. If an
 * initial search text is given, it is searched when the dialog opens.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.ListModel;
import at.faw.alfresco.ezuno.model.remote.SiteMember;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.swing.XList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXSearchField;

public abstract class AbstractSearchListDialog<R> extends AbstractDialog<List<R>> {
	private XList list;
	/**
	 * Null until the selection first changes. It is returned whatever option closed the dialog, so
	 * callers check the option.
	 */
	private List<R> result;
	/**
	 * Initial search text; null means nothing is searched when the dialog opens.
	 */
	private String search;
	
	//========================================================================================================
	public AbstractSearchListDialog(String search){
		super();
		this.search=search;
		
	}
	//========================================================================================================
	@Override
	protected Result<List<R>> onFinish(){
		return new ListResult<R>(getOption(),result);
		
	}
	//========================================================================================================
	@Override
	protected JComponent createContent(){
		ActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new BorderLayout(10,10));
		{
			JPanel panel = factory.createPanel(new BorderLayout());
			String prompt = resourceMap.getString("dialog.search.prompt.text");
			JTextField searchField = factory.createSearchField(prompt,JXSearchField.SearchMode.REGULAR,getClass().getSimpleName());
			panel.add(searchField,BorderLayout.CENTER);
			control.add(panel,BorderLayout.NORTH);
			{
				JPanel body = factory.createPanel(new BorderLayout());
				ListModel<SiteMember> model = new ListModel<SiteMember>();
				list = factory.createList(model);
				JScrollPane scrollPane = factory.createScrollPane(list,20,31);
				list.setCellRenderer(getCellRenderer());
				body.add(scrollPane,BorderLayout.CENTER);
				control.add(body,BorderLayout.CENTER);
				
			}
			// The search action takes the text to look for from the action command of the event it
			// receives.
			searchField.setAction(actionMap.get("search"));
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent event){
					// Keeps result in step with the list on every selection change.
					onSelectionChanged();
					
				}
				
			});
			
		}
		return control;
		
	}
	//========================================================================================================
	@SuppressWarnings("unchecked")
	protected ListModel<R> getModel(){
		return (ListModel<R>)list.getModel();
		
	}
	//========================================================================================================
	protected void searchNow(String search){
		// Fires the same search action with the text as action command, so searches started in
		// code and typed searches take one path.
		getActionMap().get("search").actionPerformed(new ActionEvent(this,0,search));
		
	}
	//========================================================================================================
	@Action
	public ApplicationTask<List<R>,R> search(final ActionEvent event){
		return new ApplicationTask<List<R>,R>() {
			protected List<R> doInBackground() throws Exception{
				// Runs in the task's background step, so load should not touch the list or other
				// Swing state.
				return load(event.getActionCommand());
				
			}
			protected void succeeded(List<R> result){
				ListModel<R> model = getModel();
				// Clearing the selection first fires the listener, so result becomes empty and an
				// old choice cannot outlive a new search.
				list.clearSelection();
				model.clear();
				model.setElements(result);
				
			}
			
		};
		
	}
	//========================================================================================================
	protected abstract List<R> load(String text);
	//========================================================================================================
	protected abstract ListCellRenderer<R> getCellRenderer();
	//========================================================================================================
	protected void onSelectionChanged(){
		// Holds the selected values at the time of the last change, replacing any earlier list.
		result = list.getSelectedValuesList();
		
	}
	//========================================================================================================
	@Override
	protected void onShow(){
		super.onShow();
		if (search!=null){
			// Started here because setVisible blocks for a modal dialog, so the first results load
			// as the dialog appears.
			searchNow(search);
			
		}
		
	}
	//========================================================================================================
	
}
