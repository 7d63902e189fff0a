package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.Site;

import javax.swing.BorderFactory;

/**
 * Renders sites through the label provider, padded like the other selection lists.
 */
public class SiteListCellRenderer extends LabelProviderListCellRenderer<Site>
{
	private static final long serialVersionUID = 1L;

	public SiteListCellRenderer(ConfigurableLabelProvider<Site> labelProvider)
	{
		super(labelProvider, BorderFactory.createEmptyBorder(5, 5, 2, 5));
	}
}
