package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Labels property types for selection lists: the display name in bold above the property id, and
 * the description as tool-tip.
 */
public class PropertyTypeLabelProvider extends AbstractConfigurableLabelProvider<PropertyType> {

	@Override
	public String getLabel(PropertyType value, LabelType type) {
		if (value == null) {
			return "";
		}
		if (type == LabelType.NAME) {
			return value.getId();
		}
		// A blank display name falls back to the id.
		String name = StringUtils.defaultIfBlank(value.getDisplayName(), value.getId());
		if (type == LabelType.TOOLTIP || type == LabelType.DESCRIPTION) {
			return StringUtils.defaultIfBlank(value.getDescription(), name);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append("<p><b>");
		sb.append(StringEscapeUtils.escapeHtml4(name));
		sb.append("</b></p>");
		sb.append("<p>");
		sb.append(StringEscapeUtils.escapeHtml4(value.getId()));
		sb.append("</p>");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Property types have no icon.
	 */
	@Override
	public Icon getIcon(PropertyType value, IconType type, int iconSize) {
		return null;
	}
}
