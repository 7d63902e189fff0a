/*
 * Lists sites, drawing each entry with a site cell renderer built from the view settings' label
 * provider.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.list.SiteListCellRenderer;
import at.faw.alfresco.ezuno.model.remote.Site;

import javax.swing.ListCellRenderer;

public class SiteListView extends AbstractListView<Site>
{

	public SiteListView(ViewSettings<Site> settings)
	{
		super(settings);
	}
	
	@Override
	protected ListCellRenderer<?> getCellRenderer()
	{
		return new SiteListCellRenderer(getSettings().getLabelProvider());
	}

}
