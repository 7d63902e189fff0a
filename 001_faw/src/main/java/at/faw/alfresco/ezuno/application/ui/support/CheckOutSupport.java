/*
 * Static helpers for check-out and check-in: state queries on element references, modal Swing
 * dialogs whose answers come back as an enum, a boolean or a RepositoryService.CheckInInfo, and
 * the mapping from a reference to its local file store entry. Each dialog fetches its texts and
 * icons from this class's ResourceMap through getResourceMap. No dialog calls the repository
 * itself; callers act on the returned value, and every dialog blocks the calling thread until the
 * user answers.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.store.FileStore;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.application.Application;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.prompt.PromptSupport;

/**
 * Implements support for various checkout functionality
 */
public class CheckOutSupport {

	/**
	 * Resolved through the application singleton on each call, so keys such as checkInDialog.title
	 * are looked up in this class's resources.
	 */
	protected static ResourceMap getResourceMap(){
		return Application.getInstance().getContext().getResourceMap(CheckOutSupport.class);
	}

	/**
	 * Choices offered by the changed-quick-check-out dialog; declaration order is button order,
	 * and each constant name is part of the resource key and becomes the button's name.
	 */
	public static enum QuickCheckOutChangedAction {
		CANCEL,

		QUICKCHECKIN,

		CANCELCHECKOUT
	}

	/**
	 * Only WorkingReference instances carry check-out state; any other reference, including null,
	 * yields false here and in the two checks below.
	 */
	public static boolean isPrivateWorkingCopy(ElementReference reference){
		if (reference instanceof WorkingReference){
			return ((WorkingReference)reference).isPrivateWorkingCopy();
		}
		return false;
	}

	public static boolean isCheckedOut(ElementReference reference){
		if (reference instanceof WorkingReference){
			return ((WorkingReference)reference).isCheckedOut();
		}
		return false;
	}

	public static boolean isCheckedOut(ElementReference reference, boolean currentUser){
		if (reference instanceof WorkingReference){
			return ((WorkingReference)reference).isCheckedOut(currentUser);
		}
		return false;
	}

	/**
	 * Unlike isCheckedOut, this asks the repository service for quick check-out info instead of
	 * reading the reference's own state.
	 */
	public static boolean isQuickCheckedOut(RepositoryService repositoryService, ElementReference reference){
		if (reference instanceof WorkingReference){
			return repositoryService.quickCheckInfo((WorkingReference)reference).isCheckedOut();
		}
		return false;
	}

	/**
	 * Shows a modal, always-on-top dialog and waits for a button press or a window close; anything
	 * other than a button press, such as closing the window, returns CANCEL.
	 */
	public static QuickCheckOutChangedAction showChangedQuickCheckOutDialog(Component parentComponent, String fileName){
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("changedQuickCheckOutDialog.title");
		String message = resourceMap.getString("changedQuickCheckOutDialog.message", fileName);

		ComponentFactory factory = ComponentFactory.getInstance();
		List<JButton> options = new ArrayList<JButton>();
		for (QuickCheckOutChangedAction action: QuickCheckOutChangedAction.values()){
			// For QUICKCHECKIN this gives the keys
			// changedQuickCheckOutDialog.option.QUICKCHECKIN.text and
			// changedQuickCheckOutDialog.option.QUICKCHECKIN.icon.
			String key = "changedQuickCheckOutDialog.option." + action.name();
			String text = resourceMap.getString(key + ".text");
			Icon icon = resourceMap.getIcon(key + ".icon");
			JButton button = factory.createButton(text, icon);
			// The listener below turns this name back into the action with valueOf, so it must
			// stay the exact constant name.
			button.setName(action.name());
			options.add(button);
		}

		final JOptionPane optionPane =
			new JOptionPane(message,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options.toArray());

		// createDialog returns a modal dialog, so setVisible(true) below does not return until a
		// listener hides it.
		final JDialog dialog = optionPane.createDialog(parentComponent, title);

		for (final JButton button: options){
			button.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// This listener runs to its end before the blocked setVisible(true) call
						// resumes, so the value set after hiding still reaches the caller.
						dialog.setVisible(false);
						QuickCheckOutChangedAction action = QuickCheckOutChangedAction.valueOf(button.getName());
						optionPane.setValue(action);
					}
				});
		}

		dialog.setAlwaysOnTop(true);
		dialog.pack();
		dialog.setVisible(true);

		dialog.dispose();

		Object value = optionPane.getValue();
		if (JOptionPane.UNINITIALIZED_VALUE.equals(value)){
			return QuickCheckOutChangedAction.CANCEL;
		}

		if (value instanceof QuickCheckOutChangedAction){
			return (QuickCheckOutChangedAction)value;
		}

		return QuickCheckOutChangedAction.CANCEL;
	}

	public static boolean showCancelQuickCheckOutDialog(Component parentComponent, WorkingReference reference){
		ResourceMap resourceMap = getResourceMap();

		// Names longer than 60 characters are cut in the middle: a 100-character name keeps its
		// first 29 and last 28 characters around the three dots, 60 in all; shorter names pass
		// unchanged.
		String resource = StringUtils.abbreviateMiddle(reference.getName(), "...", 60);
		String title = resourceMap.getString("cancelQuickCheckOutDialog.title", resource);
		String message = resourceMap.getString("cancelQuickCheckOutDialog.message", resource);
		// Both Cancel and closing the window give false.
		int result = JOptionPane.showConfirmDialog(parentComponent, message, title, JOptionPane.OK_CANCEL_OPTION);
		return (result == JOptionPane.OK_OPTION);
	}

	/**
	 * Builds a panel from the options, shows it in a modal OK/Cancel dialog and returns the user's
	 * choices, or null on Cancel or window close; null options mean the defaults, which show info,
	 * versioning and comment and hide renaming.
	 */
	public static RepositoryService.CheckInInfo showCheckInDialog(Component parentComponent, CheckInDialogOptions options, WorkingReference... references){
		if (options == null){
			options = new CheckInDialogOptions();
		}
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();

		JPanel panel = factory.createDialogPanel();
		panel.setBackground(null);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		if (options.isInfoEnabled()){
			String infoText = options.getInfo();
			// A null info text falls back to the resource text, while a blank text, given or from
			// resources, leaves out the info panel and its spacing.
			if (infoText == null){
				infoText = resourceMap.getString("checkInDialog.info.text");
			}
			if (StringUtils.isNotBlank(infoText)){
				JPanel infoPanel = factory.createDialogPanel(new BorderLayout());
				JLabel info = factory.createLabel(infoText);
				infoPanel.add(info, BorderLayout.CENTER);

				panel.add(infoPanel);
				panel.add(Box.createVerticalStrut(10));
			}
		}

		JPanel versionPanel = factory.createDialogPanel(new GridLayout(2, 1));

		JRadioButton majorVersionButton = factory.createRadioButton(resourceMap.getString("checkInDialog.majorVersion.text"));
		// If the versioning is null neither button starts selected, and the result then reports a
		// minor version, because only the major button is read.
		majorVersionButton.setSelected(options.getVersioning() == Versioning.MAJOR);

		JRadioButton minorVersionButton = factory.createRadioButton(resourceMap.getString("checkInDialog.minorVersion.text"));
		minorVersionButton.setSelected(options.getVersioning() == Versioning.MINOR);

		ButtonGroup group = new ButtonGroup();
		group.add(minorVersionButton);
		group.add(majorVersionButton);

		versionPanel.add(minorVersionButton);
		versionPanel.add(majorVersionButton);

		panel.add(versionPanel);

		// Hidden sections stay in the panel and their presets are still returned: with versioning
		// disabled and MAJOR preset, the result still asks for a major version. The spacing strut
		// is added only for a visible section.
		versionPanel.setVisible(options.isVersioningEnabled());
		if (versionPanel.isVisible()){
			panel.add(Box.createVerticalStrut(10));
		}

		// trimToNull turns a whitespace-only preset comment into no text, so the prompt shows
		// instead.
		JTextArea commentArea = factory.createTextArea(StringUtils.trimToNull(options.getComment()));
		PromptSupport.setPrompt(resourceMap.getString("checkInDialog.comment.text"), commentArea);

		JScrollPane commentScrollPane = factory.createScrollPane(commentArea);
		factory.setControlBorder(commentScrollPane, 1);
		commentScrollPane.setPreferredSize(new Dimension(320, 100));

		panel.add(commentScrollPane);

		commentScrollPane.setVisible(options.isCommentEnabled());
		if (commentScrollPane.isVisible()){
			panel.add(Box.createVerticalStrut(10));
		}

		JPanel namePanel = factory.createDialogPanel(new GridLayout(1, 1));
		JCheckBox newNameCheckBox = factory.createCheckBox(resourceMap.getString("checkInDialog.newName.text"));
		newNameCheckBox.setSelected(options.isRename());
		namePanel.add(newNameCheckBox);

		panel.add(namePanel);

		// As with versioning, a hidden checkbox still returns its preset rename value.
		namePanel.setVisible(options.isRenameEnabled());

		String title = resourceMap.getString("checkInDialog.title");

		int result = JOptionPane.showConfirmDialog(parentComponent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION){
			// The comment is returned as typed, untrimmed and possibly empty.
			return new RepositoryService.CheckInInfo(majorVersionButton.isSelected(), newNameCheckBox.isSelected(), commentArea.getText());
		}
		return null;
	}

	public static enum Versioning {
		MINOR,
		MAJOR
	}

	/**
	 * Mutable settings for showCheckInDialog; each Enabled flag sets whether a section is visible,
	 * and its paired value is that section's preset.
	 */
	public static class CheckInDialogOptions {
		private boolean renameEnabled = false;
		private boolean rename = false;
		private boolean versioningEnabled = true;
		private Versioning versioning = Versioning.MINOR;
		private boolean commentEnabled = true;
		private String comment = null;
		private boolean infoEnabled = true;
		private String info;

		public void setInfoEnabled(boolean infoEnabled) {
			this.infoEnabled = infoEnabled;
		}

		public boolean isInfoEnabled() {
			return infoEnabled;
		}

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public void setRenameEnabled(boolean renameEnabled) {
			this.renameEnabled = renameEnabled;
		}

		public boolean isRenameEnabled() {
			return renameEnabled;
		}

		public boolean isRename() {
			return rename;
		}

		public void setRename(boolean rename) {
			this.rename = rename;
		}

		public void setVersioningEnabled(boolean versioningEnabled) {
			this.versioningEnabled = versioningEnabled;
		}

		public boolean isVersioningEnabled() {
			return versioningEnabled;
		}

		public void setVersioning(Versioning versioning) {
			this.versioning = versioning;
		}

		public Versioning getVersioning() {
			return versioning;
		}

		public void setCommentEnabled(boolean commentEnabled) {
			this.commentEnabled = commentEnabled;
		}

		public boolean isCommentEnabled() {
			return commentEnabled;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}
	}

	/**
	 * Looks up the local file stored under the key from getStoreKey; the reference and its
	 * identity are used without a null check.
	 */
	public static File getStoreFile(ElementReference reference, FileStore store){
		String key = getStoreKey(reference);
		return store.getFile(key);
	}

	public static String getStoreKey(ElementReference reference){
		// The id part of the reference's identity is the store key, so references that share an id
		// map to the same stored file.
		return reference.getIdentity().getIdPart();
	}
}
