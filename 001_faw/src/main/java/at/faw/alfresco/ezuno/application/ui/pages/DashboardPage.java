/*
 * Dashboard page that lays out dashboard components in groups, each group a multi-split view built
 * from its layout text. A single group fills the page directly, and several groups each become a
 * tab. Components are registered when the page is created, refreshed together by the refresh
 * action and refreshed again on connection events once the control exists.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.dashboard.Dashboard;
import at.faw.alfresco.ezuno.application.dashboard.DashboardGroup;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.ui.components.DashboardComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.ResourceMap;

import com.google.common.base.Objects;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.springframework.context.ApplicationEvent;

public class DashboardPage extends AbstractPage
{
	
	public final static String PAGE_ID = "dashboardPage";
	
	private Dashboard dashboard;
	
	private Collection<DashboardComponent> components;
	
	/**
	 * Defaults keep the page usable before the required setters run.
	 */
	public DashboardPage()
	{
		dashboard = new Dashboard();
		components = new ArrayList<>();
	}
	
	@Required
	public void setDashboard(Dashboard dashboard)
	{
		this.dashboard = dashboard;
	}
	
	protected Dashboard getDashboard()
	{
		return dashboard;
	}
	
	@Required
	public void setComponents(Collection<DashboardComponent> components)
	{
		this.components = components;
	}
	
	public Collection<DashboardComponent> getComponents()
	{
		return components;
	}
	
	protected void addComponent(DashboardComponent component)
	{
		components.add(component);
	}
	
	@Override
	public void onAboutToShow()
	{
		// Every show refreshes all components.
		refresh();
	}
	
	@Override
	public void onAboutToHide()
	{
	}
	
	@Override
	public JToolBar doCreatePageToolBar()
	{
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();
		ActionMap actionMap = getActionMap();
		// The toolbar button uses the "refresh" action from the action map, backed by the refresh
		// method.
		toolBar.add(actionMap.get("refresh"));
		
		return toolBar;
	}
	
	@Action
	public void refresh()
	{
		for (DashboardComponent component : getComponents())
		{
			component.refresh();
		}
	}
	
	/**
	 * Goes through the application action, not by calling refresh directly.
	 */
	protected void executeRefresh()
	{
		getApplication().executeAction("refresh", this);
	}
	
	@Override
	protected JComponent createControl()
	{
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();
		JPanel control = factory.createPanel(new BorderLayout());
		Dashboard dashboard = getDashboard();
		List<DashboardGroup> groups = dashboard.getGroups();
		// With no groups the page is an empty panel.
		if (groups.isEmpty())
		{
			return control;
		}
		if (groups.size() == 1)
		{
			DashboardGroup group = groups.get(0);
			JComponent view = createView(group);
			addViewComponents(view, group);
			control.add(view, BorderLayout.CENTER);
		}
		else
		{
			JTabbedPane tabs = factory.createTabbedPane();
			for (DashboardGroup group : groups)
			{
				JComponent view = createView(group);
				addViewComponents(view, group);
				String name = group.getName();
				if (name == null)
				{
					// A group without a name or icon falls back to resource keys "<id>.name" and
					// "<id>.icon".
					name = resourceMap.getString(group.getId() + ".name");
				}
				Icon icon = group.getIcon();
				if (icon == null)
				{
					icon = resourceMap.getIcon(group.getId() + ".icon");
				}
				tabs.addTab(name, icon, view);
			}
			control.add(tabs, BorderLayout.CENTER);
		}
		return control;
	}
	
	protected JComponent createView(DashboardGroup group)
	{
		ComponentFactory factory = ComponentFactory.getInstance();
		// The group's layout text gives the split model; components go into its cells by location
		// id.
		MultiSplitLayout.Node model = MultiSplitLayout.parseModel(group.getLayout());
		MultiSplitLayout layout = new MultiSplitLayout();
		layout.setLayoutMode(2);
		layout.setLayoutByWeight(true);
		JXMultiSplitPane view = factory.createMultiSplitPane(layout);
		view.setOpaque(false);
		view.setModel(model);
		view.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return view;
	}
	
	protected void addViewComponents(JComponent view, DashboardGroup group)
	{
		String groupId = group.getId();
		for (DashboardComponent component : getComponents())
		{
			// A component appears only in the group whose id equals its own group id; a component
			// with no matching group is not shown.
			if (Objects.equal(groupId, component.getGroupId()))
			{
				view.add(component.getControl(), component.getLocationId());
			}
		}
	}
	
	@Override
	public void doOnEvent(ApplicationEvent event)
	{
		super.doOnEvent(event);
		
		if (event instanceof ConnectionEvent)
		{
			// Refreshing only after the control exists avoids building the UI because of a
			// connection event.
			if (isControlCreated())
			{
				executeRefresh();
			}
		}
	}
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		// Each component is registered when the page is created.
		for (DashboardComponent component : getComponents())
		{
			register(component);
		}
	}
	
}
