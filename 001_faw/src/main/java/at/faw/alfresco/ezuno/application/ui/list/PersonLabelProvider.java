/*
 * Supplies list display for persons: an HTML label with the name in bold, the user name, the
 * organisation and an optional status line, plus one fixed icon loaded from the resource map. An
 * availability badge can be turned on or off after construction.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.application.ResourceMap;

import javax.swing.Icon;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class PersonLabelProvider extends AbstractConfigurableLabelProvider<Person>
{
	
	private Icon icon;
	
	private boolean showAvailability;
	
	public PersonLabelProvider(ResourceMap resourceMap, boolean showAvailability)
	{
		this.icon = resourceMap.getIcon("person.icon");
		setShowAvailability(showAvailability);
	}
	
	public void setShowAvailability(boolean showAvailability)
	{
		this.showAvailability = showAvailability;
	}
	
	public boolean isShowAvailability()
	{
		return showAvailability;
	}
	
	@Override
	public String getLabel(Person person, ConfigurableLabelProvider.LabelType type)
	{
		if (type == ConfigurableLabelProvider.LabelType.LABEL)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			sb.append("<p>");
			// The badge appears only when availability is enabled and known; a null availability
			// adds neither Online nor Offline.
			if (isShowAvailability())
			{
				Boolean available = person.isAvailable();
				if (available != null)
				{
					if (BooleanUtils.isTrue(available))
					{
						sb.append("<span style='background-color: green; color: white'>");
						sb.append("Online");
						sb.append("</span> ");
					}
					else
					{
						sb.append("<span style='background-color: #c92424; color: white'>");
						sb.append("Offline");
						sb.append("</span> ");
					}
				}
			}
			sb.append("<b>");
			// Every value taken from the person is HTML-escaped, so characters such as "<" or "&"
			// in a name show as text instead of breaking the markup.
			sb.append(StringEscapeUtils.escapeHtml4(person.getFullName(false)));
			sb.append("</b>");
			sb.append(" ");
			sb.append("(");
			sb.append(StringEscapeUtils.escapeHtml4(StringUtils.trimToEmpty(person.getUserName())));
			sb.append(")");
			sb.append("</p>");
			sb.append("<p>");
			sb.append("Organisation: ");
			sb.append(StringEscapeUtils.escapeHtml4(StringUtils.trimToEmpty(person.getOrganization())));
			sb.append("</p>");
			// Blank or whitespace-only status is turned into null, so no empty paragraph is added.
			String status = StringUtils.trimToNull(person.getUserStatus());
			if (status != null)
			{
				sb.append("<p>");
				sb.append(StringEscapeUtils.escapeHtml4(status));
				sb.append("</p>");
			}
			sb.append("</html>");
			return sb.toString();
		}
		// Only the LABEL type produces text; every other type, such as the tooltip the cell
		// renderer asks for, gets null.
		return null;
	}
	
	@Override
	public Icon getIcon(Person person, ConfigurableLabelProvider.IconType type, int size)
	{
		// The same icon is returned whatever the person, type or size.
		return icon;
	}
	
}
