/*
 * Holds a view's id and display texts, filling name, description and icons from a resource map at
 * construction. Keys are formed from the message id, which defaults to the view id, plus a suffix.
 * Values missing from the map leave fields null until the setters are called.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.application.ResourceMap;

import javax.swing.Icon;

public class ViewDescriptorImpl implements ViewDescriptor
{

	private String viewId;
	private String messageId;
	
	private String name;
	private String description;
	
	private Icon icon;
	
	private Icon smallIcon;
	private Icon largeIcon;
	
	public ViewDescriptorImpl(String viewId)
	{
		// Uses the application-wide resource map, so the application context must exist before
		// this constructor is called.
		this(viewId, BaseApplication.getInstance().getContext().getResourceMap());
	}
	
	public ViewDescriptorImpl(String viewId, ResourceMap resourceMap)
	{
		this(viewId, viewId, resourceMap);
	}
	
	public ViewDescriptorImpl(String viewId, String messageId, ResourceMap resourceMap)
	{
		this.viewId = viewId;
		this.messageId = messageId;
		
		configure(resourceMap);
	}
	
	protected void configure(ResourceMap resourceMap)
	{
		// Example: with messageId "files" this reads "files.name", "files.description",
		// "files.icon", "files.smallIcon" and "files.largeIcon".
		String name = resourceMap.getString(this.messageId + ".name");
		if(name != null)
		{
			setName(name);
		}

		String description = resourceMap.getString(this.messageId + ".description");
		if(description != null)
		{
			setDescription(description);
		}

		// The generic icon fills all three slots as a fallback for the more specific keys read
		// next.
		Icon icon = resourceMap.getIcon(this.messageId + ".icon");
		if(icon != null)
		{
			setIcon(icon);
			setSmallIcon(icon);
			setLargeIcon(icon);
		}
		
		// A small icon overrides both the small slot and the main icon, so the main icon follows
		// the small one whenever both keys exist.
		icon = resourceMap.getIcon(this.messageId + ".smallIcon");
		if(icon != null)
		{
			setSmallIcon(icon);
			setIcon(icon);
		}

		icon = resourceMap.getIcon(this.messageId + ".largeIcon");
		if(icon != null)
		{
			setLargeIcon(icon);
		}
	}

	
	
	@Override
	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public Icon getIcon()
	{
		return this.icon;
	}
	
	public void setIcon(Icon icon)
	{
		this.icon = icon;
	}

	public void setSmallIcon(Icon smallIcon)
	{
		this.smallIcon = smallIcon;
	}

	@Override
	public Icon getSmallIcon()
	{
		return this.smallIcon;
	}

	public void setLargeIcon(Icon largeIcon)
	{
		this.largeIcon = largeIcon;
	}

	@Override
	public Icon getLargeIcon()
	{
		return this.largeIcon;
	}
	
	@Override
	public String getId()
	{
		return this.viewId;
	}

}
