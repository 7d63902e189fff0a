/*
 * Renders element references in a Swing list as an icon plus text produced by String.format from a
 * resource template. The constructor loads two templates from the resource map of the runtime
 * class, and each cell picks one: the private working copy template for documents flagged as such,
 * and the default for everything else. The template arguments are, in order: label, modifier,
 * modified date, creator, creation date and checked-out-by, so templates refer to them by
 * position. With overlay on, icons are wrapped and restricted references get a south-west badge.
 */
package at.faw.alfresco.ezuno.application.ui.list;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider.IconType;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.application.ResourceMap;
import at.faw.swing.OverlayIcon;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

public class ElementReferenceListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	protected static final String TEMPLATE_DEFAULT = "default";
	protected static final String TEMPLATE_PWC = "pwc";

	private Border border;
	private Map<String, String> templates;

	private ConfigurableLabelProvider<ElementReference> labelProvider;
	private IconType iconType;
	private Icon restrictedIcon;
	private boolean overlay;

	public ElementReferenceListCellRenderer(ConfigurableLabelProvider<ElementReference> labelProvider) {
		// Uses the application-wide resource map only for the restricted icon. The templates come
		// from the class-specific map in registerTemplates.
		this(labelProvider, BaseApplication.getInstance().getResourceMap());
	}

	public ElementReferenceListCellRenderer(ConfigurableLabelProvider<ElementReference> labelProvider,
			ResourceMap resourceMap) {
		this.labelProvider = labelProvider;

		setHorizontalTextPosition(JLabel.RIGHT);
		setVerticalTextPosition(JLabel.TOP);
		border = BorderFactory.createEmptyBorder(5, 5, 2, 5);
		iconType = IconType.ICON;

		templates = new HashMap<String, String>();
		// Called from the constructor, so an overriding method runs before any subclass field
		// initialisers have executed.
		registerTemplates(templates);

		restrictedIcon = resourceMap.getIcon("common.restricted.icon");
	}

	protected void registerTemplates(Map<String, String> templates) {
		// Looked up by getClass(), so a subclass resolves both template keys from its own resource
		// map.
		ResourceMap resourceMap =
			BaseApplication.getInstance().getContext().getResourceMap(getClass());

		templates.put(TEMPLATE_DEFAULT,
			resourceMap.getString("elementReference.details.template.default"));
		templates.put(TEMPLATE_PWC,
			resourceMap.getString("elementReference.details.template.pwc"));
	}

	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	protected IconType getIconType() {
		return iconType;
	}

	protected ConfigurableLabelProvider<ElementReference> getLabelProvider() {
		return labelProvider;
	}

	protected String getTemplate(String key) {
		String template = templates.get(key);
		// Unknown keys fall back to the default template. If that is absent too, null is returned
		// and passed on as the format string.
		if (template == null) {
			template = templates.get(TEMPLATE_DEFAULT);
		}

		return template;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label =
			(JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Every list value must be an ElementReference; any other type fails here with
		// ClassCastException.
		ElementReference reference = (ElementReference)value;

		label.setIcon(getIcon(reference));
		// For example, the template "%1$s (%2$s)" with label "Report" and modifier "admin" renders
		// as "Report (admin)".
		label.setText(String.format(getTemplate(reference), getParameters(reference).toArray()));

		if (border != null) {
			label.setBorder(border);
		}

		return label;
	}

	protected Icon getIcon(ElementReference reference) {
		Icon icon = labelProvider.getIcon(reference, getIconType(), -1);
		if (isOverlay()) {
			// With overlay on, every icon is wrapped, even when no badge is added.
			OverlayIcon overlay = new OverlayIcon(icon);
			if (reference.isRestricted()) {
				overlay.setSouthWestOverlay(restrictedIcon);
			}
			icon = overlay;
		}

		return icon;
	}

	protected String getTemplate(ElementReference reference) {
		if (reference instanceof DocumentReference) {
			DocumentReference documentReference = (DocumentReference)reference;
			// Only documents flagged as private working copies switch templates; all other
			// references use the default.
			if (documentReference.isPrivateWorkingCopy()) {
				return getTemplate(TEMPLATE_PWC);
			}
		}

		return getTemplate(TEMPLATE_DEFAULT);
	}

	protected List<Object> getParameters(ElementReference reference) {
		List<Object> params = new ArrayList<Object>();

		// Text values are trimmed to empty so null fields print as nothing rather than "null". The
		// dates are passed as they are.
		params.add(StringUtils.trimToEmpty(labelProvider.getLabel(reference)));
		params.add(StringUtils.trimToEmpty(reference.getModifier()));
		params.add(reference.getModifiedDate());
		params.add(StringUtils.trimToEmpty(reference.getCreator()));
		params.add(reference.getCreateDate());

		if (reference instanceof DocumentReference) {
			DocumentReference documentReference = (DocumentReference)reference;
			params.add(StringUtils.trimToEmpty(documentReference.getCheckedOutBy()));
		} else {
			// Non-documents get an empty string in the sixth slot, so templates that reference it
			// still receive six arguments instead of failing for a missing one.
			params.add("");
		}

		return params;
	}
}
