/*
 * Renderer for references under review that adds the reviewer, originator and review date to the
 * parameters built by its parent renderer.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReviewableListCellRenderer extends ElementReferenceListCellRenderer
{
	private static final long serialVersionUID = 1L;
	
	public ReviewableListCellRenderer(ConfigurableLabelProvider<ElementReference> labelProvider)
	{
		super(labelProvider);
	}
	
	@Override
	protected List<Object> getParameters(ElementReference reference)
	{
		// The three values are appended after the parent's parameters, so their positions follow
		// the parent's list; missing reviewer or originator become empty strings, while the date
		// may be null.
		List<Object> params = super.getParameters(reference);
		params.add(StringUtils.trimToEmpty((String) reference.getProperty("faw:reviewer")));
		params.add(StringUtils.trimToEmpty((String) reference.getProperty("faw:originator")));
		params.add(reference.getProperty("faw:reviewDate"));
		
		return params;
	}
	
}
