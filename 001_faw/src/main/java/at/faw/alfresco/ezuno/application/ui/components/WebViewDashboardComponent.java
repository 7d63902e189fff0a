/*
 * A dashboard component holding a URL template, whose header toolbar carries a refresh action that
 * is always enabled. expandUrl replaces placeholders in the URL with values such as the current
 * user's name. createContent returns an empty panel.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.PlaceholderSupport;
import at.faw.application.Action;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class WebViewDashboardComponent extends AbstractDashboardComponent
{
	private String url;

	public WebViewDashboardComponent()
	{
		
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	protected String expandUrl()
	{
		Map<String, Object> variables = new HashMap<String, Object>();
		// Only the "user" variable is offered; the current user must exist, or this call fails
		// before expansion.
		variables.put("user", getApplication().getCurrentUser().getUserName());
		
		return PlaceholderSupport.expand(getUrl(), variables);
	}
			
	@Override
	@Action(enabledProperty = "refreshEnabled")
	public void refresh()
	{
		super.refresh();
	}
	
	public boolean isRefreshEnabled()
	{
		return true;
	}

	@Override
	protected JToolBar createHeaderToolBar()
	{
		JToolBar toolBar = super.createHeaderToolBar();
		ActionMap actionMap = getActionMap();
		
		// The "refresh" action comes from the action map built from the annotated refresh method
		// above.
		toolBar.add(actionMap.get("refresh"));
		
		return toolBar;
	}
		
	@Override
	protected JComponent createContent()
	{
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel panel = factory.createPanel(new BorderLayout());
		
		return panel;
	}		
	
}
