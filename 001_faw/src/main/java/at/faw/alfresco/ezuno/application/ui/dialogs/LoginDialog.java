/*
 * Shows a login form for the selected profile, lets the user choose between basic credentials,
 * system login and remote login, and on "ok" commits the edits to the settings and reports whether
 * the application must restart. Every field control is bound to a setting through one shared
 * Trigger, so edits stay pending until save commits them, and a profile switch flushes them.
 * Opening the dialog blocks all registered windows and finishing unblocks them, so onShow and
 * onFinish must stay paired. Checkbox listeners go through a reentrancy guard that keeps the
 * mutual-exclusion logic from recursing.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ApplicationStatus;
import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.SettingBindingFactory;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.config.value.ValueStatus;
import at.faw.alfresco.ezuno.application.ui.components.ProfileSelector;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;
import at.faw.alfresco.ezuno.common.support.BrowserSupport;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;

import com.jgoodies.binding.value.Trigger;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public class LoginDialog extends AbstractDialog<ApplicationStatus> {
	/**
	 * Option key of the middle button; like "cancel", it is not "ok", so onFinish does not save
	 * when it is chosen.
	 */
	private static final String MORE_OPTION = "more";
	private Settings settings;
	private ProfileSelector.ProfileDescriptor profile;
	/**
	 * JGoodies Trigger handed to every bound control; triggerCommit writes their pending values
	 * and triggerFlush discards them.
	 */
	private Trigger trigger;
	/**
	 * Set while the state-change runnable executes, so item events fired by its own setSelected
	 * calls are ignored.
	 */
	private boolean changing = false;

	public LoginDialog(Settings settings) {
		this.settings = settings;
		trigger = new Trigger();
		// Holds the selected profile id; the bound controls receive this object and the selector
		// callback changes its id in place, so the same descriptor must be kept.
		profile = new ProfileSelector.ProfileDescriptor(settings.getProfile());
		setOptions(new String[]{"ok", MORE_OPTION, "cancel"});
	}

	@Override
	protected void onShow() {
		super.onShow();
		WindowUtils.blockAll(BaseApplication.getInstance().getWindowRegistry());
	}

	@Override
	protected Result<ApplicationStatus> onFinish() {
		// Any option other than "ok", including "more" and "cancel", leaves settings untouched and
		// reports OK.
		String option = getOption();
		ApplicationStatus status = ApplicationStatus.OK;
		if ("ok".equals(option)) {
			status = save();
		}
		// Reached on every finish, undoing the blockAll from onShow.
		WindowUtils.unblockAll(BaseApplication.getInstance().getWindowRegistry());
		return new SingleResult<>(option, status);
	}

	protected ApplicationStatus save() {
		settings.setProfile(profile.getId());
		// The stored profile id is set first, then the pending control values are committed.
		trigger.triggerCommit();
		// Default is RESTART, and only an enabled remote login changes it to OK, so basic and
		// system logins both report RESTART.
		ApplicationStatus status = ApplicationStatus.RESTART;

		// With system login the stored user name and password are blanked; this runs after the
		// commit, so it overrides whatever the user typed.
		if (settings.getSetting("setting.authentication.system.login.enabled").isTrue()) {
			settings.getSetting("setting.authentication.user").setValue("");
			settings.getSetting("setting.authentication.password").setValue("");
		}
		if (settings.getSetting("setting.authentication.remote.login.enabled").isTrue()) {
			// Remote login opens the configured URL in the browser and returns OK instead of
			// RESTART.
			BrowserSupport.openURL(getRemoteLoginUrl());
			status = ApplicationStatus.OK;
		}	
		
		// When remembering is off, the password setting's status becomes STATIC before the save.
		if(settings.getSetting("setting.authentication.remember").isFalse()) {
			settings.getSetting("setting.authentication.password").setStatus(ValueStatus.STATIC);
		}

		// Saves after all adjustments, so the cleared credentials and the status change are
		// included.
		settings.save();
		return status;
	}

	@Override
	protected JComponent createContent() {		
		ResourceMap resourceMap = getResourceMap();
		// Three columns: label, gap, and a growing field at least 200dlu wide; elements appended
		// with span 3 cover all of them.
		FormLayout layout = new FormLayout("p, 2dlu, max(200dlu;pref):g");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		SettingBindingFactory binding = SettingBindingFactory.getInstance();
		
		ProfileSelector.ProfileModel model = new ProfileSelector.ProfileModel(settings);
		ProfileSelector selector = new ProfileSelector(model, new ProfileSelector.ProfileCallback() {
			
			@Override
			public void selected(ProfileSelector.ProfileDescriptor profile) {
				// Discards edits made under the previous profile before switching the id, so
				// unsaved values do not carry across profiles.
				trigger.triggerFlush();
				LoginDialog.this.profile.setId(profile.getId());
				
			}

			@Override
			public void added(ProfileSelector.ProfileDescriptor profile) {

			}

			@Override
			public void removed(ProfileSelector.ProfileDescriptor profile) {
				
			}});
		builder.append(selector.getControl(), 3);

		// Setting - Repository URL
		Setting setting = settings.getSetting("setting.server.url");
		JComponent repoComponent = binding.control(setting, profile, trigger);
		JLabel label = binding.label(setting, resourceMap);
		label.setLabelFor(repoComponent);
		builder.append(label, repoComponent);

		// Setting - User
		setting = settings.getSetting("setting.authentication.user");
		JComponent userComponent = binding.control(setting, profile, trigger);
		label = binding.label(setting, resourceMap);
		label.setLabelFor(userComponent);
		// Each control is created and bound even when its login kind is hidden, so the update
		// logic below can still drive its state.
		if (isBasicLoginAvailable()) {
			builder.append(label, userComponent);
		}

		// Setting - Password
		setting = settings.getSetting("setting.authentication.password");
		JComponent passwordComponent = binding.control(setting, profile, trigger);
		label = binding.label(setting, resourceMap);
		label.setLabelFor(passwordComponent);
		if (isBasicLoginAvailable()) {
			builder.append(label, passwordComponent);
		}

		// Setting - Remember
		setting = settings.getSetting("setting.authentication.remember");
		JCheckBox rememberComponent = (JCheckBox) binding.control(setting, profile, trigger);
		label = binding.label(setting, resourceMap);
		rememberComponent.setText(label.getText());
		if (isBasicLoginAvailable()) {
			builder.append(rememberComponent, 3);
		}
		
		// System Login
		setting = settings.getSetting("setting.authentication.system.login.enabled");
		JCheckBox systemLoginComponent = (JCheckBox) binding.control(setting, profile, trigger);
		label = binding.label(setting, resourceMap);
		systemLoginComponent.setText(label.getText());
		if (isSystemLoginAvailable()) {
			builder.append(systemLoginComponent, 3);
		}
		
		// Remote login
		setting = settings.getSetting("setting.authentication.remote.login.enabled");
		JCheckBox remoteLoginComponent = (JCheckBox) binding.control(setting, profile, trigger);
		label = binding.label(setting, resourceMap);
		if (isRemoteLoginAvailable()) {
			remoteLoginComponent.setText(label.getText());
			// A non-blank description replaces the resource label text of the remote checkbox.
			String remoteLoginDescription = settings.getSetting("setting.authentication.remote.login.description").getValue();
			if(StringUtils.isNotBlank(remoteLoginDescription)) {
				remoteLoginComponent.setText(remoteLoginDescription);
			}
			builder.append(remoteLoginComponent, 3);
		}

		// Recomputes checkbox and field states; the setSelected calls inside fire item events that
		// would call back into update, and the guard from onStateChanged turns those nested calls
		// into no-ops.
		Runnable update = onStateChanged(() -> {
			// Disable Mutual exclusion if login is enforced
			if (isRemoteLoginEnforced()) {
				// Preselect remote login
				remoteLoginComponent.setSelected(true);
				// When enforced, remote login is forced on and system login off, both locked,
				// whatever the user had before.
				remoteLoginComponent.setEnabled(false);
				systemLoginComponent.setSelected(false);
				systemLoginComponent.setEnabled(false);
			} else {
				// Make system login and remote login mutually exclusive for user.
				if (systemLoginComponent.isSelected()) {
					remoteLoginComponent.setSelected(false);
				}

				if (remoteLoginComponent.isSelected()) {
					systemLoginComponent.setSelected(false);
				}
				systemLoginComponent.setEnabled(!remoteLoginComponent.isSelected());
				remoteLoginComponent.setEnabled(!systemLoginComponent.isSelected());
			}
			// Any single-sign-on choice disables the user, password and remember fields.
			boolean sso = (systemLoginComponent.isSelected() || remoteLoginComponent.isSelected());
			userComponent.setEnabled(!sso);
			passwordComponent.setEnabled(!sso);
			rememberComponent.setEnabled(!sso);

		});

		systemLoginComponent.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				update.run();
			}
		});

		remoteLoginComponent.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				update.run();
			}
		});

		// Runs once so the initial state respects enforcement and exclusion before the form is
		// built.
		update.run();
		return builder.build();
	}
	
	/**
	 * Uses the single changing flag for every wrapped runnable; a call made while any guarded
	 * runnable runs is dropped, not queued, and the finally clears the flag even if the runnable
	 * throws.
	 */
	protected Runnable onStateChanged(Runnable runnable) {
		return () -> {
			if (!changing) {
				try {
					changing = true;
					runnable.run();
				} finally {
					changing = false;
				}
			}
		};
	}
	
	/**
	 * Closes with the "more" option and opens the preferences page; enabled only while
	 * isMoreEnabled returns true.
	 */
	@Action(block = Task.BlockingScope.NONE, enabledProperty = "moreEnabled")
	public void more() {
		setOption(MORE_OPTION);
		close();
		getWindow().showPage("preferencesPage");
	}
	
	public boolean isMoreEnabled() {
	return settings.getSetting("setting.application.page.preferences.visible").isTrue();
	}
	
	protected String getRemoteLoginUrl() {
		return settings.getSetting("setting.authentication.remote.login.url").getValue();
	}

	protected boolean isRemoteLoginEnforced() {
		return settings.getSetting("setting.authentication.remote.login.enforced").isTrue();
	}
	
	protected boolean isRemoteLoginAvailable() {
		// Remote login is offered only when it is not enforced and a non-blank URL is configured.
		return (!isRemoteLoginEnforced() && StringUtils.isNotBlank(getRemoteLoginUrl()));
	}
	
	protected boolean isBasicLoginAvailable() {
		// Basic login fields are shown unless remote login is enforced.
		return !isRemoteLoginEnforced();
	}
	
	protected boolean isSystemLoginAvailable() {
		// System login is offered only on Windows and only when remote login is not enforced.
		return Platform.isWindows() && !isRemoteLoginEnforced();
	}

}
