/*
 * Builds a search panel with a form chooser, a free-text field, the chosen form's property fields
 * and search/reset buttons, and turns the input into a published PropertyQueryEvent. createControl
 * lays out the panel and then starts loadForms, which fetches the search forms in the background
 * and then runs updateForm. Each form change swaps in a new PropertiesSearchComponent and
 * re-registers this object as its model listener. Keystrokes and model changes both go through
 * propertyChange, which recomputes the shared complete flag and refreshes the enabled state of the
 * search and reset actions.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.PropertyQueryEvent;
import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.application.ui.form.FormModel;
import at.faw.alfresco.ezuno.application.ui.layouts.WrapLayout;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderComboBoxRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.FormLabelProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.Join;
import at.faw.alfresco.ezuno.model.forms.Type;
import at.faw.alfresco.ezuno.model.forms.support.FormsSupport;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.service.FormService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.combobox.ListComboBoxModel;
import org.jdesktop.swingx.prompt.PromptSupport;

public class SearchNavigator extends BaseViewComponent implements PropertyChangeListener
{
	public static final String SEARCH_FORM_ID = "searchForm";
	
	private RemoteService remoteService;
	private FormService formService;
	
	private JComponent formContainer;
	private PropertiesSearchComponent searchComponent;
	private JComboBox<Form> formSelector;
	private JTextField searchField;
	/**
	 * Recomputed by propertyChange: true when free text is present or the current form is valid;
	 * isSearchEnabled returns it once a form exists and the service is online.
	 */
	private boolean complete = true;
	
	public SearchNavigator()
	{
	
	}
	
	public void setRemoteService(RemoteService remoteService)
	{
		this.remoteService = remoteService;
	}
	
	
	public void setFormService(FormService formService)
	{
		this.formService = formService;
	}
	
	@Override
	protected JComponent createControl()
	{
		ActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		
		JPanel control = factory.createPanel(new BorderLayout(0,0));
		
		JPanel header = factory.createPanel(new BorderLayout(0, 0));
		
		
		formSelector = factory.createComboBox();
		formSelector.setRenderer(new LabelProviderComboBoxRenderer<Form>(new FormLabelProvider(this.remoteService)));
		formSelector.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Runs the updateForm action on every selection event, so the form panel always
				// matches the selected item.
				executeAction(getActionMap().get("updateForm"), SearchNavigator.this);
			}
		});
		header.add(formSelector, BorderLayout.NORTH);
		
		JPanel searchContainer = factory.createPanel(new BorderLayout());
		searchContainer.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		
		searchField = factory.createTextField();
		searchField.setOpaque(true);
		PromptSupport.setPrompt(resourceMap.getString("searchField.prompt.text"), searchField);
		
		searchField.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(KeyEvent e)
			{
				// Re-evaluates completeness after each key so the search and reset actions follow
				// the typed text.
				SearchNavigator.this.propertyChange(null);
			}

		});

		searchField.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pressing Enter calls search directly rather than through the action, so the
				// enabled check must be repeated here.
				if(isSearchEnabled())
				{
					search();
				}
			}
		});
		
		searchContainer.add(searchField, BorderLayout.CENTER);
		header.add(searchContainer, BorderLayout.SOUTH);
		
		control.add(header, BorderLayout.NORTH);
		
		formContainer = factory.createPanel(new BorderLayout(0, 0));
		control.add(formContainer, BorderLayout.CENTER);
		
		JPanel buttonPanel  = factory.createPanel(new WrapLayout(FlowLayout.LEADING));
		JButton button = factory.createButton(actionMap.get("search"));
		buttonPanel.add(button);
		button = factory.createButton(actionMap.get("reset"));
		buttonPanel.add(button);
		control.add(buttonPanel, BorderLayout.SOUTH);
		
		
		// Starts form loading while the panel is built; loadForms fills the selector and builds
		// the first form once the forms arrive.
		executeAction(getActionMap().get("loadForms"), this);
		return control;
	}
	
	
	@Action(block = Task.BlockingScope.NONE)
	public SimpleApplicationTask loadForms()
	{
		return new SimpleApplicationTask()
		{
			
			@Override
			protected Object doInBackground() throws Exception
			{
				// Runs off the UI thread; asks for every form registered under the search form id
				// for any type.
				return formService.getForms(SEARCH_FORM_ID, new Type("*"));
			}
			
			@Override
			protected void succeeded(Object result)
			{
				Forms forms = (Forms) result;
				// Replacing the model does not reliably fire a selection event, so updateForm is
				// run explicitly next to show the first form.
				formSelector.setModel(new ListComboBoxModel<Form>(forms.getForms()));
				executeAction(getActionMap().get("updateForm"), SearchNavigator.this);
				super.succeeded(result);
			}
		};
	}
	@Action(block = Task.BlockingScope.APPLICATION)
	public void updateForm()
	{
		Form form = (Form) formSelector.getSelectedItem();
		updateForm(form);
	}
	
	protected void updateForm(Form form)
	{
		// Detaches the old component first, so its model changes can no longer alter the complete
		// flag after it is replaced.
		if(this.searchComponent != null)
		{
			this.searchComponent.removeModelChangedListener(this);
		}
		
		this.formContainer.removeAll();
		if(form != null)
		{
			this.searchComponent = new PropertiesSearchComponent(this.remoteService, form);
			this.formContainer.add(this.searchComponent.getControl(), BorderLayout.CENTER);
			this.searchComponent.addModelChangedListener(this);
		}
		this.formContainer.revalidate();
		// Recomputes completeness for the new form and then tells the actions to re-read their
		// enabled properties.
		propertyChange(null);
		ActionSupport.fireActionsChanged(this);
		
	}
	
	
	@Action(enabledProperty = "searchEnabled")
	public void search()
	{
		// Relies on searchEnabled: with no component this dereference would fail, which
		// isSearchEnabled prevents.
		Form form = this.searchComponent.getForm();
		FormModel formModel = this.searchComponent.getModel();
		
		ElementType type = this.remoteService.getElementType(form.getType().getId());
		PropertyQuery query = new PropertyQuery(type);
		
		for (Join join : form.getJoins())
		{
			// isNotTrue treats null as false, so joins with no outer flag are added to the query
			// as inner joins and only explicit outer joins are skipped.
			if(BooleanUtils.isNotTrue(join.getOuter()))
			{
				ElementType joinType = this.remoteService.getElementType(join.getId());
				query.addJoins(joinType);
			}
		}
		
		
		for (FormFieldModel fieldModel : formModel.getModels())
		{
			// Only fields whose model reports valid contribute a property constraint; invalid or
			// empty ones are left out of the query.
			if(fieldModel.isValid())
			{
				query.getQueryProperties().put(fieldModel.getPropertyType(), fieldModel.getPropertyValue());
			}
		}
		
		query.setText(getSearchText());
		
		// The display name becomes a two-part path, the fixed "Advanced Search" segment followed
		// by the form's name for the element type.
		ObjectPath path = new ObjectPath();
		path.append("Advanced Search");
		path.append(FormsSupport.getFormName(form, type));
		
		query.setDisplayName(path.toPathString());
		
		publishEvent(new PropertyQueryEvent(this, query));
	}

	public boolean isSearchEnabled()
	{
		if(this.searchComponent == null) return false;
		
		if(this.remoteService.isOffline()) return false;
		
		return complete;
	}
	
	@Action(enabledProperty = "resetEnabled")
	public void reset()
	{
		this.searchComponent.getModel().reset();
		this.searchField.setText(null);
	}
	
	public boolean isResetEnabled()
	{
		if(this.searchComponent == null ) return false;
		
		String text = getSearchText();
		
		// Reset is offered when there is free text or the form model is dirty, even if search is
		// disabled.
		if(text != null) return true;
		
		if(this.searchComponent.getModel().isDirty()) return true;
		
		
		return false;
	}
	
	protected String getSearchText()
	{
		// Whitespace-only input counts as no text: "  " becomes null, so it neither completes the
		// search nor enables reset.
		return StringUtils.trimToNull(searchField.getText());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if(this.searchComponent == null)
		{
			return;
		}
		
		String text = getSearchText();
		
		// Example: empty text with an invalid form gives false; any non-blank text gives true
		// whatever the form's state.
		this.complete = text != null;
		this.complete = complete || this.searchComponent.isValid();
		ActionSupport.fireActionsChanged(this);
	}

}
