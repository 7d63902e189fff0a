package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.components.AbstractViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.ViewDescriptorImpl;
import at.faw.application.ResourceMap;

/**
 * Page descriptor as configured in Spring: the page registry orders pages by ascending index and
 * takes the page marked primary as main page; the group "admin" puts a page behind the
 * administrator password, and hidden pages get no toolbar button and ignore events.
 * <p>
 * Name, description and icons are read under the page id from the application resources and,
 * once the descriptor is set on its page, from the page's own resources, which win.
 */
public class PageDescriptorImpl extends ViewDescriptorImpl implements PageDescriptor
{
	private String group = PageGroups.USER_PAGES;

	private boolean hidden;

	private int index;

	private boolean primary;

	public PageDescriptorImpl(String pageId)
	{
		super(pageId);
	}

	public PageDescriptorImpl(String pageId, ResourceMap resourceMap)
	{
		super(pageId, resourceMap);
	}

	/**
	 * Reads name, description and icons from the resources of the page class; keys missing there
	 * keep the values read before.
	 */
	public void configurePage(AbstractPage page)
	{
		ResourceMap resourceMap = BaseApplication.getInstance().getContext().getResourceMap(page.getClass(), AbstractViewComponent.class);
		if (resourceMap != null)
		{
			configure(resourceMap);
		}
	}

	@Override
	public String getGroup()
	{
		return group;
	}

	/**
	 * One of {@link PageGroups}; pages are in the user group unless set.
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}

	@Override
	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	@Override
	public boolean isVisible()
	{
		return !hidden;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	/**
	 * Position among the pages, ascending; pages with equal index keep their configured order.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public boolean isPrimary()
	{
		return primary;
	}

	public void setPrimary(boolean primary)
	{
		this.primary = primary;
	}
}
