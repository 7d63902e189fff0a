/*
 * Builds a preferences page with a tree of setting groups on one side and, for the selected group,
 * a form of bound setting editors on the other. Settings are filed into GroupNode trees by their
 * group path, and each node builds its form once and caches it. Every form shares one JGoodies
 * Trigger, so save commits and then flushes all editors before persisting the chosen profile,
 * while revert only flushes. Advanced settings are shown only with sufficient privileges; this is
 * checked when the control is created and again when the connection goes online, and the tree is
 * rebuilt if the result changes. The page also sends remote commands and writes a Windows .reg
 * file from a Velocity template.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.SettingBindingFactory;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.config.SettingsSyncEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.components.ProfileSelector;
import at.faw.alfresco.ezuno.application.ui.components.ProfileSelector.ProfileCallback;
import at.faw.alfresco.ezuno.application.ui.components.ProfileSelector.ProfileDescriptor;
import at.faw.alfresco.ezuno.application.ui.components.ProfileSelector.ProfileModel;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.ApplicationType;
import at.faw.application.support.Platform;
import at.faw.swing.XTree;

import com.jgoodies.binding.value.Trigger;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.jdesktop.swingx.JXTextField;
import org.springframework.context.ApplicationEvent;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class PreferencesPage extends AbstractPage {

	public static final String				PAGE_ID		= "preferencesPage";

	/**
	 * GROUP_ROOT names the hidden root node and starts every group key. GROUP_OTHER collects
	 * settings whose group is blank.
	 */
	private static final String GROUP_ROOT = "group";
	private static final String GROUP_OTHER = "other";

	private VelocityEngine	velocityEngine;

	private Settings settings;

	private JComponent settingsContainer;

	/**
	 * Created in createPreferencesControl and handed to every group form. It stays null until
	 * then, so save and revert do nothing before the control exists.
	 */
	private Trigger trigger;

	/**
	 * Changed in place by setProfile rather than replaced, so the same instance stays referenced
	 * by every editor created with it.
	 */
	private ProfileDescriptor profile	= new ProfileDescriptor("", "");

	private RemoteService remoteService;

	private XTree groupTree;

	/**
	 * Starts as true, but createControl overwrites it via updateAdminPrivileges before the first
	 * tree is built.
	 */
	private boolean advancedSettings = true;

	public PreferencesPage() {
		super();
	}

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	protected Settings getSettings() {
		return settings;
	}

	@Required
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	protected VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	/**
	 * @return the advancedSettings
	 */
	public boolean isAdvancedSettings() {
		return advancedSettings;
	}

	/**
	 * @param advancedSettings
	 *            the advancedSettings to set
	 */
	public void setAdvancedSettings(boolean advancedSettings) {
		this.advancedSettings = advancedSettings;
	}

	@Override
	public JToolBar doCreatePageToolBar() {
		// The action map keys match the @Action method names below. The registry action is added
		// only on Windows.
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();

		ActionMap actionMap = getActionMap();

		// Creating the selector also copies the stored profile into this.profile as a side effect.
		toolBar.add(createProfileSelector());
		toolBar.add(actionMap.get("save"));
		toolBar.add(actionMap.get("reset"));
		toolBar.add(actionMap.get("sync"));
		if (isCreateRegistryEntriesEnabled()) {
			toolBar.add(actionMap.get("createRegistryEntries"));
		}
		toolBar.add(actionMap.get("executeCustomCommand"));
		return toolBar;
	}

	@Override
	protected void onAboutToShow() {
	}

	protected boolean hasAdvancedPrivileges() {
		// Offline use grants advanced settings to anyone. Online use needs administrator rights,
		// either from running as administrator or as reported by the remote service.
		if (this.remoteService.isOffline()) {
			return true;
		}
		return hasAdministrationPrivileges();
	}

	protected boolean hasAdministrationPrivileges() {
		return getApplication().isRunAsAdministrator() || getRemoteService().isAdministrator();
	}

	@Override
	protected void onAboutToHide() {
	}

	@Override
	protected JComponent createControl() {
		// Set before building so the first tree already filters advanced settings. Because the
		// control is not created yet, this call never triggers refresh.
		updateAdminPrivileges();
		return createPreferencesControl();
	}

	protected void refreshGroupTree() {
		// Rebuilds every node from scratch, which also discards the forms cached on the old nodes.
		// Before the control exists groupTree is null, hence the guard.
		if (isControlCreated()) {
			TreeNode root = createSettingTree(getSettings());
			DefaultTreeModel model = (DefaultTreeModel) this.groupTree.getModel();
			model.setRoot(root);
		}
	}

	protected JPanel createPreferencesControl() {
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel control = factory.createPanel(new BorderLayout());
		ContentArea area = new ContentArea();
		area.setLayout(ApplicationType.DEFAULT, DashboardLayouts.SOURCE_LIST_LAYOUT_HORIZONTAL);
		area.setLayout(ApplicationType.OUTLOOK, DashboardLayouts.SOURCE_LIST_LAYOUT_VERTICAL);

		TreeNode root = createSettingTree(getSettings());
		this.groupTree = factory.createTreeNavigator(root);
		this.groupTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.groupTree.setShowsRootHandles(true);
		// The hidden root makes top-level groups look like roots, and the root handles keep them
		// expandable.
		this.groupTree.setRootVisible(false);
		this.groupTree.setCellRenderer(new GroupNodeCellRenderer());

		JScrollPane scroller = factory.createScrollPane(this.groupTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		area.add(scroller, "source");

		this.settingsContainer = factory.createPanel(new BorderLayout());
		scroller = factory.createScrollPane(this.settingsContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		area.add(scroller, "detail");

		control.add(area.getControl(), BorderLayout.CENTER);

		// Created before the listener, so every form built later on selection receives this same
		// instance.
		this.trigger = new Trigger();
		this.groupTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = e.getNewLeadSelectionPath();
				// A null lead path means the selection was cleared, which leaves the detail panel
				// empty.
				if (path != null) {
					GroupNode node = (GroupNode) path.getLastPathComponent();
					showSettings(node, PreferencesPage.this.trigger);
				} else {
					showSettings(null, PreferencesPage.this.trigger);
				}
			}
		});

		return control;
	}

	protected JComponent createProfileSelector() {
		ProfileModel profileModel = new ProfileModel(getSettings());
		setProfile(getSettings().getProfile());

		ProfileSelector selector = new ProfileSelector(profileModel, new ProfileCallback() {
			@Override
			public void selected(ProfileDescriptor profile) {
				// Pending edits are discarded first so they are not carried over to the newly
				// selected profile.
				revert();
				setProfile(profile.getId());
			}

			@Override
			public void added(ProfileDescriptor profile) {
				// N / A
			}

			@Override
			public void removed(ProfileDescriptor profile) {
			}
		});
		return selector.getControl();
	}

	protected void setProfile(String profile) {
		this.profile.setId(profile);
		// Lets the action framework re-read enabled states after the profile changes.
		ActionSupport.fireActionsChanged(this);
	}

	protected String getProfile() {
		return this.profile.getId();
	}

	protected void showSettings(GroupNode node, Trigger trigger) {
		// Forms are built on the first selection of a node and then reused from the node.
		// Revalidate and repaint are needed because children change on a visible container.
		this.settingsContainer.removeAll();

		if (node != null) {
			JComponent control = node.getControl();
			if (control == null) {
				control = createGroupControl(node, trigger);
				node.setControl(control);
			}
			this.settingsContainer.add(control, BorderLayout.CENTER);
		}

		this.settingsContainer.revalidate();
		this.settingsContainer.repaint();
	}

	protected JComponent createGroupControl(GroupNode node, Trigger trigger) {
		ResourceMap resourceMap = getResourceMap();
		// Embedded platforms use one growing column, so DefaultFormBuilder wraps and puts each
		// label above its editor. Otherwise there is a label column, a 2dlu gap and a growing
		// editor column.
		FormLayout layout = Platform.isEmbedded() ? new FormLayout("fill:0:g") : new FormLayout("p, 2dlu, fill:0:g");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.border(Borders.DIALOG);
		builder.opaque(false);

		SettingBindingFactory binding = SettingBindingFactory.getInstance();
		for (Setting setting : node.getSettings()) {
			JComponent component = SettingBindingFactory.getInstance().control(setting, this.profile, trigger);
			// Settings for which the factory returns no control are skipped entirely, label
			// included.
			if (component != null) {
				// Non-editable settings are still shown, but disabled.
				component.setEnabled(setting.isEditable());
				JLabel label = binding.label(setting, resourceMap);
				label.setLabelFor(component);

				if (Platform.isEmbedded()) {
					builder.append(label);
					builder.append(component);
				} else {
					builder.append(label, component);
				}
			}
		}

		return builder.build();
	}

	protected String getMessageKey(Setting setting, String type) {
		// For example, key "a.b" and type "label" give "a.b.label".
		return setting.getKey() + "." + type;
	}

	protected TreeNode createSettingTree(Settings settings) {
		// Only visible settings enter the tree. The final init gives the root its key, which is
		// "group".
		GroupNode rootNode = new GroupNode(GROUP_ROOT);

		for (Setting setting : settings.getSettings()) {
			if (isVisible(setting)) {
				rootNode.addTree(setting);
			}
		}

		rootNode.init();
		return rootNode;
	}

	protected boolean isVisible(Setting setting) {
		// Hidden settings never appear. Advanced ones appear only while advancedSettings is true.
		if (!setting.isVisible()) {
			return false;
		}
		if (setting.isAdvanced() && !isAdvancedSettings()) {
			return false;
		}
		return true;
	}

	@Action
	public void refresh() {
		// Pending edits are flushed before the rebuild, so the new forms start from the stored
		// values.
		revert();
		refreshGroupTree();
	}

	@Action(enabledProperty = "saveEnabled")
	public void save() {
		// Commit pushes every editor's buffered value into its setting and flush then clears the
		// buffers. Only after that is the profile id stored and the settings saved. The restart is
		// offered after each successful save.
		if (this.trigger != null) {
			this.trigger.triggerCommit();
			this.trigger.triggerFlush();

			getSettings().setProfile(getProfile());
			getSettings().save();

			if (confirmRestart()) {
				getApplication().restart();
			}
		}
	}

	public boolean isSaveEnabled() {
		return true;
	}

	protected boolean confirmRestart() {
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmRestartDialog.title");
		String message = resourceMap.getString("confirmRestartDialog.message");
		int result = JOptionPane.showConfirmDialog(getRootComponent(), message, title, JOptionPane.YES_NO_OPTION);
		// 0 is JOptionPane.YES_OPTION. Closing the dialog returns CLOSED_OPTION, which counts as
		// no.
		return 0 == result;
	}

	@Action
	public void reset() {
		String profile = getProfile();
		// Resets the settings of the current profile, then flushes the shared trigger through
		// revert.
		getSettings().reset(profile, false);
		revert();
	}

	@Action
	public void revert() {
		if (this.trigger != null) {
			this.trigger.triggerFlush();
		}
	}

	@Action
	public void sync() {
		publishEvent(new SettingsSyncEvent(this, true));
	}

	public boolean isExecuteCustomCommandEnabled() {
		// Unlike advanced settings, being offline does not grant this by itself.
		return hasAdministrationPrivileges();
	}

	@Action(enabledProperty = "executeCustomCommandEnabled")
	public void executeCustomCommand() {
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();

		JPanel container = factory.createDialogPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));

		final JComboBox<String> commandBox = factory.createComboBox();
		// The empty first entry allows no preset. Choosing an entry copies its text, brace
		// placeholders included, into the command field for editing.
		commandBox.addItem("");
		commandBox.addItem("X_SYNC_ENABLE");
		commandBox.addItem("X_SYNC_DISABLE");
		commandBox.addItem("X_COMMANDS_ENABLE");
		commandBox.addItem("X_COMMANDS_DISABLE");
		commandBox.addItem("SHOW {Node}");
		commandBox.addItem("PREVIEW {Node}");
		commandBox.addItem("OPEN_REMOTE {Node}");
		commandBox.addItem("OPEN_METADATA_REMOTE {Node}");
		commandBox.addItem("SEARCH {Option} {Text} {RootNode}");
		commandBox.addItem("MESSAGE {Text} {Severity}");
		container.add(commandBox);

		final JXTextField commandField = factory.createTextField("", 40, true);
		commandField.setPrompt(resourceMap.getString("executeCustomCommandDialog.command.prompt"));
		container.add(Box.createVerticalStrut(5));
		container.add(commandField);

		final JXTextField recipientField = factory.createTextField();
		recipientField.setPrompt(resourceMap.getString("executeCustomCommandDialog.recipient.prompt"));
		container.add(Box.createVerticalStrut(5));
		container.add(recipientField);

		commandBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commandField.setText(String.valueOf(commandBox.getSelectedItem()));
			}
		});

		javax.swing.Action executeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Recipients are split on commas, semicolons and spaces, so "a, b;c" gives [a, b,
				// c]. Blank input gives null or an empty array, which becomes one empty recipient,
				// so the command is still sent once.
				String[] recipients = StringUtils.split(recipientField.getText(), ",; ");
				if (recipients == null || recipients.length == 0) {
					recipients = new String[] { "" };
				}
				String command = commandField.getText();
				// A blank command is ignored without feedback. The success message appears only
				// after every send has returned.
				if (StringUtils.isNotBlank(command)) {
					for (String recipient : recipients) {
						PreferencesPage.this.remoteService.sendCommand(recipient, command);
					}
					String title = resourceMap.getString("executeCustomCommand.Action.success.title");
					String message = resourceMap.getString("executeCustomCommand.Action.success.message", command);
					JOptionPane.showMessageDialog(getRootComponent(), message, title, JOptionPane.PLAIN_MESSAGE);
				}
			}
		};
		ActionSupport.configureAction(executeAction, getResourceMap(), "executeCustomCommand");

		// Because the option is a ready-made component, JOptionPane attaches no closing handler to
		// it. The dialog therefore stays open after execution, and several commands can be sent
		// before the window is closed.
		Object[] options = new Object[] { factory.createButton(executeAction) };
		JOptionPane pane = new JOptionPane(container, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, null);

		JDialog dialog = pane.createDialog(getRootComponent(), resourceMap.getString("executeCustomCommandDialog.title"));
		// The option-pane dialog is modal, so setVisible blocks until it closes, and dispose then
		// frees it.
		dialog.setVisible(true);
		dialog.dispose();
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "createRegistryEntriesEnabled")
	public void createRegistryEntries() {
		// Both values come from the default association settings. A blank protocol fails inside
		// createRegistryExtensionFile before any dialog opens.
		String protocol = getSettings().getSetting("setting.application.association.url.protocol.default").getValue();
		String extension = getSettings().getSetting("setting.application.association.file.extension.default").getValue();

		File tmpFile = createRegistryExtensionFile(protocol, extension);
		// A null file means the executable chooser was cancelled, so the action ends silently.
		if (tmpFile == null) {
			return;
		}

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setSelectedFile(new File("registry-extensions.reg"));
		int result = fileChooser.showSaveDialog(getControl());
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// The temporary file is deleted on every path: no file, approved save, failed copy or
			// cancelled dialog.
			if (file == null) {
				FileUtils.deleteQuietly(tmpFile);
				return;
			}

			try {
				if (file.isDirectory()) {
					// A chosen directory receives the file under its temporary name, "ezuno" plus
					// random characters plus ".reg".
					FileUtils.copyFileToDirectory(tmpFile, file);
				} else {
					FileUtils.copyFile(tmpFile, file);
				}
			} catch (IOException e) {
				// Wrapped as OperationException, and the finally block still removes the temporary
				// file.
				throw new OperationException("Error saving registry extension", e);
			} finally {
				FileUtils.deleteQuietly(tmpFile);
			}
		} else {
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	public boolean isCreateRegistryEntriesEnabled() {
		return Platform.isWindows();
	}

	protected File createRegistryExtensionFile(String protocol, String extension) {
		// Only the protocol is checked. The extension is passed to the template as given, even if
		// null or blank.
		protocol = StringUtils.trimToNull(protocol);
		if (protocol == null) {
			throw new OperationException("No protocol specified");
		}

		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("protocols", new String[] { protocol });
		vars.put("extensions", new String[] { extension });

		File executableFile = chooseExecutable();
		if (executableFile == null) {
			return null;
		}
		String executable = executableFile.getAbsolutePath();
		// Backslashes are doubled because .reg string values escape them, so C:\App\x.exe becomes
		// C:\\App\\x.exe.
		executable = StringUtils.replace(executable, "\\", "\\\\");
		vars.put("executable", executable);
		// The template receives single-element arrays for protocols and extensions plus the
		// escaped executable path, and is rendered as UTF-8.
		String content = VelocityEngineUtils.mergeTemplateIntoString(getVelocityEngine(), "registry-extension-win.vm", "UTF-8", vars);

		try {
			// The caller owns the returned temporary file and must delete it.
			File file = File.createTempFile("ezuno", ".reg");
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
			return file;
		} catch (IOException e) {
			throw new OperationException("Error creating registry extension", e);
		}
	}

	protected File chooseExecutable() {
		// Only .exe files can be picked, since the all-files filter is removed. Cancelling returns
		// null.
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(getResourceMap().getString("chooseExecutableDialog.title"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setAcceptAllFileFilterUsed(false);

		FileNameExtensionFilter filter = new FileNameExtensionFilter("*.exe", "exe");
		fileChooser.setFileFilter(filter);

		int result = fileChooser.showOpenDialog(getRootComponent());

		if (result == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		}
		return null;
	}

	/**
	 * One node per group path segment. settings holds the settings whose group path ends at this
	 * node, and control caches the form built for them.
	 */
	protected class GroupNode extends DefaultMutableTreeNode {

		private static final long	serialVersionUID	= 1L;

		private String				name;
		private String				key;
		private Icon				icon;
		private String				label;

		private List<Setting>		settings	= new ArrayList<Setting>();

		private JComponent			control;

		public GroupNode(String name) {
			super();
			this.name = name;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * @return the key
		 */
		public String getKey() {
			return this.key;
		}

		/**
		 * @return the icon
		 */
		public Icon getIcon() {
			return this.icon;
		}

		/**
		 * @return the label
		 */
		public String getLabel() {
			return this.label;
		}

		@Override
		public GroupNode getParent() {
			return (GroupNode) super.getParent();
		}

		@Override
		public String toString() {
			return getName();
		}

		/**
		 * @return the settings
		 */
		public List<Setting> getSettings() {
			return this.settings;
		}

		@Override
		public void add(MutableTreeNode newChild) {
			// The cast makes any non-GroupNode child fail with ClassCastException, so every child
			// can later be cast back safely.
			GroupNode child = (GroupNode) newChild;
			super.add(child);
		}

		protected void init() {
			// The key is the parent's key, a dot and the name, or just the name for the root. For
			// example, the child "general" of the root gets "group.general", looked up as
			// "group.general.label".
			StringBuilder sb = new StringBuilder();
			sb.append(getName());

			GroupNode parentNode = getParent();
			// Correct keys need the parent initialized first. getOrCreatePath runs init top-down,
			// after each child has been attached.
			if (parentNode != null) {
				String parentKey = parentNode.getKey();
				if (StringUtils.isNotBlank(parentKey)) {
					sb.insert(0, ".");
					sb.insert(0, parentKey);
				}
			}
			this.key = sb.toString();

			String messageKey = getMessageKey("icon");
			this.icon = getResourceMap().getIcon(messageKey);

			messageKey = getMessageKey("label");
			this.label = getResourceMap().getString(messageKey);
			// A missing label resource falls back to the raw segment name.
			this.label = this.label == null ? getName() : this.label;
		}

		public String getMessageKey(String type) {
			StringBuilder sb = new StringBuilder();
			sb.append(getKey());
			sb.append(".");
			sb.append(type);
			return sb.toString();
		}

		public GroupNode addTree(Setting setting) {
			String group = setting.getGroup();
			// Settings without a group land in "other", directly below the root.
			if (StringUtils.isBlank(group)) {
				group = GROUP_OTHER;
			}
			ObjectPath path = new ObjectPath(group);

			GroupNode node = getOrCreatePath(path);
			// The setting is stored on the deepest node of its path, not on the intermediate ones.
			node.getSettings().add(setting);
			return node;
		}

		public GroupNode getOrCreatePath(ObjectPath path) {
			// init runs on every visit, so keys, icons and labels are recomputed each time a
			// setting passes through the node.
			init();
			if (path == null || path.isRoot()) {
				return this;
			}

			@SuppressWarnings("rawtypes")
			Enumeration e = children();
			String id = path.getFirstSegment();
			// Children are searched linearly by name. A missing child is appended, so groups keep
			// the order in which they first occur.
			while (e.hasMoreElements()) {
				GroupNode child = (GroupNode) e.nextElement();
				if (StringUtils.equals(id, child.getName())) {
					return child.getOrCreatePath(path.removeRoot());
				}
			}
			GroupNode child = new GroupNode(path.getFirstSegment());
			add(child);
			return child.getOrCreatePath(path.removeRoot());
		}

		/**
		 * @return the control
		 */
		public JComponent getControl() {
			return this.control;
		}

		/**
		 * @param control
		 *            the control to set
		 */
		public void setControl(JComponent control) {
			this.control = control;
		}

	}

	/**
	 * Clears the renderer backgrounds so the tree's own background shows through. Text and icon
	 * come from the node's resolved label and icon rather than from toString.
	 */
	protected static class GroupNodeCellRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public GroupNodeCellRenderer() {
			super();
			setBackground(null);
			setBackgroundNonSelectionColor(null);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {

			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			GroupNode node = (GroupNode) value;
			label.setText(node.getLabel());
			label.setIcon(node.getIcon());
			return label;
		}
	}

	@Override
	protected void doOnEvent(ApplicationEvent event) {
		super.doOnEvent(event);
		// Only going online re-checks privileges. Going offline leaves the current filtering
		// unchanged.
		if (event instanceof ConnectionEvent) {
			if (((ConnectionEvent) event).isOnline()) {
				updateAdminPrivileges();
			}
		}
	}

	protected void updateAdminPrivileges() {
		boolean oldValue = isAdvancedSettings();
		setAdvancedSettings(hasAdvancedPrivileges());
		// The tree is refreshed only when visibility actually changes and the control exists, so
		// repeated events keep the cached forms and their unsaved edits.
		if (oldValue != isAdvancedSettings() && isControlCreated()) {
			refresh();
		}
	}

}
