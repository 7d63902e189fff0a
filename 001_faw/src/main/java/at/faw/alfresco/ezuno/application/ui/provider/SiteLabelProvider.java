/*
 * Produces labels, HTML markup and icons for sites. It delegates resources, tooltip templates and
 * icons to an element reference label provider, and enum labels to its own enum label provider.
 * Titles fall back to the short name. Visibility is shown as a colored HTML badge in both the
 * styled label and the tooltip. Tooltips are built as an ordered name/value map and merged into a
 * Velocity template.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.model.remote.SiteVisibility;
import at.faw.application.ResourceMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class SiteLabelProvider extends AbstractConfigurableLabelProvider<Site> {

	private ElementReferenceLabelProvider referenceLabelProvider;

	private EnumLabelProvider enumLabelProvider;

	public SiteLabelProvider(ElementReferenceLabelProvider referenceLabelProvider) {
		super();
		this.referenceLabelProvider = referenceLabelProvider;
		// The enum provider shares the reference provider's resource map, so visibility names come
		// from the same resources as the tooltip row names.
		this.enumLabelProvider = new EnumLabelProvider(referenceLabelProvider.getResourceMap());
	}

	protected ElementReferenceLabelProvider getReferenceLabelProvider() {
		return referenceLabelProvider;
	}

	public EnumLabelProvider getEnumLabelProvider() {
		return enumLabelProvider;
	}

	protected ResourceMap getResourceMap() {
		return getReferenceLabelProvider().getResourceMap();
	}

	@Override
	public String getLabel(Site site, LabelType type) {

		// Only TOOLTIP differs; NAME and every other label type yield the plain site title.
		if (type == LabelType.TOOLTIP) {
			return getToolTip(site);
		}

		if (type == LabelType.NAME) {
			return getSiteTitle(site);
		}

		return getSiteTitle(site);
	}

	public String getStyledLabel(Site site) {

		// A null site gives an empty string here, whereas getToolTip returns null for it.
		if (site == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<body>");

		sb.append("<p>");
		sb.append(getSiteTitle(site));
		sb.append("&nbsp;");

		// Colored label with site visibility.

		SiteVisibility visibility = site.getSiteVisibility();
		if (visibility != null) {
			sb.append(getVisibilityLabel(visibility));
		}

		sb.append("</p>");

		sb.append("</body>");
		sb.append("</html>");

		return sb.toString();
	}

	protected String getSiteTitle(Site site) {
		if (site == null) {
			return "";
		}
		String title = site.getTitle();
		// A blank title (null, empty or only spaces) is replaced by the short name, e.g. title "
		// " with short name "hr" yields "hr".
		if (StringUtils.isBlank(title)) {
			title = site.getShortName();
		}
		return title;
	}

	public String getToolTip(Site site) {

		// Null is returned rather than an empty string.
		if (site == null) {
			return null;
		}

		// Site tooltip.

		Map<String, String> properties = new LinkedHashMap<>();

		// The LinkedHashMap keeps insertion order, so the template receives rows as name, optional
		// description, path, then optional visibility.
		Map<String, Object> model = new HashMap<>();

		ResourceMap resourceMap = getResourceMap();
		String name;
		String value;

		name = resourceMap.getString("elementReference.name");
		value = StringUtils.trimToEmpty(getSiteTitle(site));
		properties.put(name, value);

		String description = site.getDescription();
		if (StringUtils.isNotBlank(description)) {

			// Add description only if available.

			name = resourceMap.getString("elementReference.description");

			// Always insert HTML line breaks!
			value = description.replace("\n", "<br>");
			properties.put(name, value);
		}

		name = resourceMap.getString("elementReference.path");
		value = ObjectPath.trimToEmpty(site.getPath());
		properties.put(name, value);

		SiteVisibility visibility = site.getSiteVisibility();
		if (visibility != null) {

			name = resourceMap.getString("siteReference.visibility");
			value = getVisibilityLabel(visibility);
			properties.put(name, value);
		}

		model.put("properties", properties);

		// The template name and engine come from the reference provider, so sites and element
		// references share one tooltip layout.
		return VelocityEngineUtils.mergeTemplateIntoString(getReferenceLabelProvider().getVelocityEngine(), getReferenceLabelProvider().getToolTipTemplateName(), "UTF-8", model);
	}

	/**
	 * Builds an inline span with white text on a background chosen by getColor, padded with
	 * non-breaking spaces around the localized name.
	 */
	protected String getVisibilityLabel(SiteVisibility visibility) {
		StringBuilder sb = new StringBuilder();
		sb.append("<span style='");

		sb.append("background-color: ");
		sb.append(getColor(visibility));
		sb.append("; ");
		sb.append("color: ");
		sb.append("white");
		sb.append(";");

		sb.append("'>");
		sb.append("&nbsp;");
		sb.append(getName(visibility));
		sb.append("&nbsp;");
		sb.append("</span>");
		return sb.toString();
	}

	public String getName(SiteVisibility visibility) {
		return getEnumLabelProvider().getLabel(visibility, LabelType.LABEL);
	}

	public String getColor(SiteVisibility visibility) {
		switch (visibility) {

			case PRIVATE: {
				return "green";
			}

			case PUBLIC: {
				return "#0073CF";
			}

			case MODERATED: {
				return "#A428CE";
			}

			// Any constant not listed above falls back to white.
			default: {
				return "white";
			}
		}
	}

	@Override
	public Icon getIcon(Site value, IconType type, int iconSize) {
		return getReferenceLabelProvider().getSiteIcon();
	}
}
