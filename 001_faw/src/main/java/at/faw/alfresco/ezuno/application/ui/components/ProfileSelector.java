/*
 * Lets the user pick, add and remove configuration profiles in a combo box backed by the settings
 * store. ProfileModel reads profile ids from Settings and turns each into a ProfileDescriptor
 * named by its title setting. It then sorts them and selects the current profile. ProfileSelector
 * puts that model into a combo box and adds a toolbar with add and remove actions. Each change
 * goes through the model to Settings and is then reported to the ProfileCallback. Add and remove
 * first need the window's administrator confirmation.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderComboBoxRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.window.BaseWindow;
import at.faw.alfresco.ezuno.application.ui.window.Window;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.swing.DynamicComboBoxModel;

import com.jgoodies.binding.value.AbstractValueModel;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProfileSelector extends BaseViewComponent {

	private ProfileModel model;

	private ProfileCallback callback;

	public ProfileSelector(ProfileModel model, ProfileCallback callback) {
		this.model = model;
		this.callback = callback;
	}

	@Override
	protected JComponent createControl() {
		ActionMap actionMap = this.getActionMap();
		ComponentFactory f = ComponentFactory.getInstance();

		JPanel panel = f.createPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		JComboBox<ProfileDescriptor> combo = f.createComboBox();
		combo.setModel(model);
		// Every item event, deselection included, refreshes action enablement so removeProfile
		// follows the new selection; the callback only hears about non-null selections.
		combo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				ActionSupport.fireActionsChanged(ProfileSelector.this);

				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					ProfileDescriptor profile = (ProfileDescriptor) e.getItem();
					if (profile != null) {
						callback.selected(profile);
					}
				}
			}
		});

		combo.setRenderer(new LabelProviderComboBoxRenderer<ProfileDescriptor>(
				new ProfileDescriptorLabelProvider()));
		// The prototype, a 35-character name, fixes the combo width instead of measuring every
		// loaded profile name.
		combo.setPrototypeDisplayValue(new ProfileDescriptor("proto",
				StringUtils.repeat("0", 35)));

		panel.add(combo);

		JToolBar tb = f.createToolBar(SwingConstants.HORIZONTAL);

		tb.add(actionMap.get("addProfile"));
		tb.add(actionMap.get("removeProfile"));

		panel.add(tb);

		// Capping the maximum at the preferred size keeps layouts that honour maximum size from
		// stretching the selector.
		panel.setMaximumSize(panel.getPreferredSize());

		return panel;
	}

	@Action(enabledProperty = "addProfileEnabled")
	public void addProfile() {
		if (!confirmProfileChange()) {
			return;
		}

		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("addProfileDialog.title");
		String message = resourceMap.getString("addProfileDialog.message");

		String input = JOptionPane.showInputDialog(getRootComponent(), message,
				title, JOptionPane.PLAIN_MESSAGE);
		// A cancelled dialog returns null and a blank name is ignored, so nothing is added in
		// either case.
		if (StringUtils.isNotBlank(input)) {
			ProfileDescriptor p = model.add(input);
			if (p != null) {
				callback.added(p);
			}
		}
	}

	public boolean isAddProfileEnabled() {
		return true;
	}

	@Action(enabledProperty = "removeProfileEnabled")
	public void removeProfile() {
		if (!confirmProfileChange()) {
			return;
		}

		ProfileDescriptor p = model.getSelected();
		if (p == null) {
			return;
		}
		// The model removes the id from Settings and reloads, which reselects the profile Settings
		// reports as current, before the callback is told.
		model.remove(p);
		this.callback.removed(p);
	}

	/**
	 * Without a BaseWindow there is no way to ask for confirmation, so add and remove are refused.
	 */
	protected boolean confirmProfileChange() {
		Window window = getWindow();
		if (window instanceof BaseWindow) {
			return ((BaseWindow) window).confirmAdministrator();
		}

		return false;
	}

	public boolean isRemoveProfileEnabled() {
		ProfileDescriptor p = model.getSelected();
		if (p == null) {
			return false;
		}
		// The profile whose id is the empty string can never be removed through this selector.
		if ("".equals(p.getId())) {
			return false;
		}
		return true;
	}

	/**
	 * Receives profile changes after the model and Settings already reflect them.
	 */
	public static interface ProfileCallback {
		void selected(ProfileDescriptor profile);

		void added(ProfileDescriptor profile);

		void removed(ProfileDescriptor profile);
	}

	public static class ProfileModel extends
			DynamicComboBoxModel<ProfileDescriptor> {

		private static final long serialVersionUID = 1L;

		private Settings settings;

		private boolean defaultProfileVisible;

		public ProfileModel(Settings settings) {
			this.settings = settings;
			// The empty-id profile is listed only while the debug setting is true.
			setDefaultProfileVisible(settings.getSetting("setting.application.system.debug")
					.isTrue());
			reload();
		}

		public void setDefaultProfileVisible(boolean defaultProfileVisible) {
			this.defaultProfileVisible = defaultProfileVisible;
		}

		public boolean isDefaultProfileVisible() {
			return defaultProfileVisible;
		}

		public ProfileDescriptor getSelected() {
			return (ProfileDescriptor) this.getSelectedItem();
		}

		public void setSelected(ProfileDescriptor profile) {
			this.setSelectedItem(profile);
		}

		public ProfileDescriptor add(String name) {
			ProfileDescriptor result = null;

			if (StringUtils.isNotBlank(name)) {
				String id = this.createProfileId(name);
				settings.addProfile(id);
				settings.getSetting("setting.config.title").setValue(id, name);

				// Reloading rebuilds the list from Settings so the new id is present before it is
				// looked up.
				this.reload();

				result = buildProfile(id);
				// Descriptors are equal by id alone, so the newly built descriptor finds the list
				// entry, and that list instance is the one selected.
				int index = getIndexOf(result);
				if (index >= 0) {
					result = getElementAt(index);
					if (result != null) {
						setSelected(result);
					}
				}
			}
			return result;
		}

		protected String createProfileId(String name) {
			// Every character outside letters, digits, hyphen and underscore becomes an
			// underscore, e.g. "Sales 2/B" gives "Sales_2_B"; if that id is taken, the current
			// time in milliseconds becomes the id instead.
			String id = name.replaceAll("[^A-Za-z0-9\\-_]", "_");

			if (settings.hasProfile(id)) {
				// if existing -> take tstamp instead
				id = String.valueOf(System.currentTimeMillis());
			}

			return id;
		}

		public void remove(ProfileDescriptor profile) {
			if (profile != null) {
				settings.removeProfile(profile.getId());
			}
			this.reload();
		}

		public void reload() {
			Collection<String> ids = settings.getProfiles();
			List<ProfileDescriptor> list = new ArrayList<>(ids.size());

			for (String profile : ids) {
				// show virtual/hidden profiles only if in debug mode
				if (isProfileVisible(profile)) {
					ProfileDescriptor p = buildProfile(profile);
					list.add(p);
				}
			}

			// sort list of entries
			Collections.sort(list);

			this.setElements(list);
			// The selection is a new descriptor for the current profile id in Settings; since
			// equality is by id, it matches the corresponding list entry.
			this.setSelectedItem(buildProfile(settings.getProfile()));
		}

		protected boolean isProfileVisible(String profileId) {
			if (isDefaultProfileVisible()) {
				return true;
			}
			return !"".equals(profileId);
		}

		public ProfileDescriptor buildProfile(String profileId) {
			// The title setting is read per profile id; when it is blank, getName falls back to
			// the id.
			String name = settings.getSetting("setting.config.title")
					.getValue(profileId);
			ProfileDescriptor entry = new ProfileDescriptor(profileId, name);
			return entry;
		}
	}

	/**
	 * Wraps a profile id as a bindable value model: getValue and setValue expose the id and setId
	 * fires a value change, while the name is display-only and fires nothing.
	 */
	public static class ProfileDescriptor extends AbstractValueModel
			implements Comparable<ProfileDescriptor> {

		private static final long serialVersionUID = 1L;

		private String id;

		private String name;

		public ProfileDescriptor(String id) {
			this.id = id;
		}

		public ProfileDescriptor(String id, String name) {
			this(id);
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			String oldId = this.id;
			this.id = id;
			this.fireValueChange(oldId, id);
		}

		public String getName() {
			return StringUtils.isBlank(name) ? this.getId() : name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return getName();
		}

		@Override
		public int compareTo(ProfileDescriptor o) {
			// Ordering uses a reflective field-by-field comparison, which decides the sorted order
			// built in reload.
			return CompareToBuilder.reflectionCompare(this, o);
		}

		@Override
		public String getValue() {
			return getId();
		}

		@Override
		public void setValue(Object newValue) {
			setId(newValue == null ? null : newValue.toString());
		}

		/**
		 * hashCode and equals use only the id, so two descriptors with the same id but different
		 * names are interchangeable in the combo model.
		 */
		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(getId()).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}

			ProfileDescriptor rhs = (ProfileDescriptor) obj;
			return new EqualsBuilder().append(getId(), rhs.getId()).isEquals();
		}
	}

	/**
	 * Renders descriptors in the combo: the tooltip type gets an HTML block with the name in bold
	 * and the id in italics, every other type just the name, and no icon is supplied.
	 */
	protected static class ProfileDescriptorLabelProvider extends
			AbstractConfigurableLabelProvider<ProfileDescriptor> {

		@Override
		public String getLabel(ProfileDescriptor object, ConfigurableLabelProvider.LabelType type) {
			if (ConfigurableLabelProvider.LabelType.TOOLTIP == type) {
				StringBuilder buf = new StringBuilder();
				buf.append("<html><body>");

				buf.append("<p><b>");
				buf.append(object.getName());
				buf.append("</b></p>");

				buf.append("<p><i>");
				buf.append("ID: ");
				buf.append(object.getId());
				buf.append("</i></p>");
				buf.append("</body></html>");

				return buf.toString();
			}
			return object.getName();
		}

		@Override
		public Icon getIcon(ProfileDescriptor object, ConfigurableLabelProvider.IconType type, int size) {
			return null;
		}
	}
}
