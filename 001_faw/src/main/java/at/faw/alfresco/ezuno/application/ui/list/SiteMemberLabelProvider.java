/*
 * Builds the list display for site members: an HTML label with the member's name and user name,
 * and a gray badge showing the role, plus one shared icon. The resource map gives the icon and the
 * display names for roles.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.model.remote.Authority;
import at.faw.alfresco.ezuno.model.remote.SiteMember;
import at.faw.application.ResourceMap;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class SiteMemberLabelProvider extends AbstractConfigurableLabelProvider<SiteMember>
{
	
	private Icon icon;
	
	private ResourceMap resourceMap;
	
	public SiteMemberLabelProvider(ResourceMap resourceMap)
	{
		this.icon = resourceMap.getIcon("person.icon");
		this.resourceMap = resourceMap;
	}
	
	@Override
	public String getLabel(SiteMember member, ConfigurableLabelProvider.LabelType type)
	{
		if (type == ConfigurableLabelProvider.LabelType.LABEL)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			sb.append("<p>");
			sb.append("<b>");
			Authority authority = member.getAuthority();
			// Name and user name are HTML-escaped; the authority is read without a null check, so
			// every member needs one.
			sb.append(StringEscapeUtils.escapeHtml4(authority.getFullName(false)));
			sb.append("</b>");
			sb.append(" ");
			sb.append("(");
			sb.append(StringEscapeUtils.escapeHtml4(StringUtils.trimToEmpty(authority.getUserName())));
			sb.append(")");
			sb.append("</p>");
			sb.append("<p>");
			sb.append("<span style='background-color: gray; color: white'>");
			sb.append("&nbsp;");
			String role = member.getRole();
			// The role becomes an upper-case resource key: "manager" looks up
			// "role.MANAGER.title", and a null role looks up "role.NONE.title".
			role = role == null ? "NONE" : StringUtils.upperCase(role);
			String roleDisplayName = resourceMap.getString(StringUtils.join(new String[] { "role.", role, ".title" }));
			// When no resource text exists, the upper-case role itself is shown, for example
			// "MANAGER".
			roleDisplayName = roleDisplayName == null ? role : roleDisplayName;
			sb.append(roleDisplayName);
			sb.append("&nbsp;");
			sb.append("</span>");
			sb.append("</p>");
			sb.append("</html>");
			return sb.toString();
		}
		return null;
	}
	
	@Override
	public Icon getIcon(SiteMember member, ConfigurableLabelProvider.IconType type, int size)
	{
		return icon;
	}
	
}
