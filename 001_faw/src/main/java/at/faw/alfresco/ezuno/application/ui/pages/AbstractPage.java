/*
 * Base for application pages, holding the page descriptor, input, window, listeners, command
 * registry and toolbar. The command registry, toolbar and window are each built or looked up on
 * first use and then kept. Show and hide calls run the subclass hook first and then notify page
 * listeners. Command events are passed to this page's registry only when the page is in the active
 * window, and the event is marked consumed once a command runs.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.events.CommandEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandRegistry;
import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.MoreButton;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;
import at.faw.alfresco.ezuno.model.remote.search.SearchRootContext;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractPage extends BaseViewComponent implements Page
{
	
	private PageDescriptor pageDescriptor;
	
	private Object input;
	
	private List<PageListener> pageListeners = new ArrayList<>();
	
	private CommandRegistry commandRegistry;
	
	private JComponent pageToolBar;
	
	private Window window;
	
	/**
	 * The registry is built once, on first request, so commands registered by subclasses are fixed
	 * from then on.
	 */
	public CommandRegistry getCommandRegistry()
	{
		if (commandRegistry == null)
		{
			commandRegistry = createCommandRegistry();
		}
		return commandRegistry;
	}
	
	/**
	 * Subclasses add their commands by overriding registerCommands, which runs once, when the
	 * registry is first built.
	 */
	protected CommandRegistry createCommandRegistry()
	{
		CommandRegistry commandRegistry = new CommandRegistry();
		registerCommands(commandRegistry);
		return commandRegistry;
	}
	
	protected void registerCommands(CommandRegistry commandRegistry)
	{
	}
	
	public void setPageInput(Object input)
	{
		this.input = input;
	}
	
	protected Object getPageInput()
	{
		return input;
	}
	
	@Required
	public void setPageDescriptor(PageDescriptor pageDescriptor)
	{
		// Descriptors of the implementation type can configure the page straight away; other
		// descriptor types are only stored.
		this.pageDescriptor = pageDescriptor;
		if (pageDescriptor instanceof PageDescriptorImpl)
		{
			((PageDescriptorImpl) pageDescriptor).configurePage(this);
		}
	}
	
	public PageDescriptor getPageDescriptor()
	{
		return pageDescriptor;
	}
	
	/**
	 * A page counts as visible only when it has a window, the window is not hidden and this page
	 * is that window's current page.
	 */
	protected boolean isPageVisible()
	{
		Window window = getWindow();
		if (window == null)
		{
			return false;
		}
		if (window.isHidden())
		{
			return false;
		}
		if (window.getCurrentPage() != this)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Final so that the subclass hook always runs before listeners hear about it.
	 */
	public final void aboutToShow()
	{
		onAboutToShow();
		fireAboutToShow();
	}
	
	protected abstract void onAboutToShow();
	
	public final void aboutToHide()
	{
		onAboutToHide();
		fireAboutToHide();
	}
	
	protected abstract void onAboutToHide();
	
	public void addPageListener(PageListener pageListener)
	{
		pageListeners.add(pageListener);
	}
	
	public void removePageListener(PageListener pageListener)
	{
		pageListeners.remove(pageListener);
	}
	
	protected void fireAboutToShow()
	{
		for (PageListener pageListener : pageListeners)
		{
			pageListener.aboutToShow(this);
		}
	}
	
	protected void fireAboutToHide()
	{
		for (PageListener pageListener : pageListeners)
		{
			pageListener.aboutToHide(this);
		}
	}
	
	@Override
	protected void doOnEvent(ApplicationEvent event)
	{
		if (event == null)
		{
			return;
		}
		if (event instanceof CommandEvent)
		{
			CommandEvent commandEvent = (CommandEvent) event;
			// Already consumed events and pages outside the active window are skipped, so a
			// command runs in one page at most.
			if (!commandEvent.isConsumed() && WindowUtils.isActiveWindow(this))
			{
				CommandRegistry registry = getCommandRegistry();
				// The event is marked consumed only when a command actually ran.
				if (registry.executeCommand(commandEvent.getDescriptor())) // executed?
				{
					commandEvent.setConsumed(true);
				}
			}
		}
	}
	
	public final JComponent getPageToolBar()
	{
		if (pageToolBar == null)
		{
			pageToolBar = createPageToolBar();
		}
		return pageToolBar;
	}
	
	/**
	 * Returns null when the subclass gives no toolbar; otherwise the toolbar is wrapped with a
	 * more button and placed in a panel.
	 */
	protected JComponent createPageToolBar()
	{
		JToolBar toolBar = doCreatePageToolBar();
		if (toolBar != null)
		{
			ComponentFactory factory = ComponentFactory.getInstance();
			JPanel toolBarComponent = factory.createPanel(new BorderLayout());
			Component wrappedToolBar = MoreButton.wrapToolBar(toolBarComponent, toolBar);
			toolBarComponent.add(wrappedToolBar, BorderLayout.CENTER);
			return toolBarComponent;
		}
		return null;
	}
	
	protected abstract JToolBar doCreatePageToolBar();
	
	/**
	 * The window found by the superclass on first call is kept; setWindow replaces it.
	 */
	public Window getWindow()
	{
		if (window == null)
		{
			window = super.getWindow();
		}
		return window;
	}
	
	public void setWindow(Window window)
	{
		this.window = window;
	}
	
	public void show()
	{
		Window window = getWindow();
		if (window != null)
		{
			// Does nothing when the page has no window; otherwise it asks the window to show the
			// page by its descriptor id.
			window.showPage(getPageDescriptor().getId());
		}
	}
	
	@Override
	public SearchRootContext getSearchRootContent()
	{
		return null;
	}
	
}
