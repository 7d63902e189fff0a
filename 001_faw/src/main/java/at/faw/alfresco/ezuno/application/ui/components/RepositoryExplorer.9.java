package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.MarkingComparator;
import at.faw.alfresco.ezuno.model.remote.Model;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.application.ResourceMap;
import at.faw.swing.XDynamicMenu;
import at.faw.swing.XMenu;
import java.util.List;
import javax.swing.ActionMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	/**
	 * Used in this class only to build the FileOpener handed to the download rendition menu.
	 */
	private DesktopService desktopService;

	/**
	 * Builds the popup menu for the current selection in a fixed order. Most entries are added
	 * only when the action is enabled and the action context deems it visible for the selected
	 * reference. The named placeholders mark fixed positions between groups, so moving a block
	 * also moves what appears around its placeholder.
	 */
	protected void fillContextMenu(JPopupMenu menu) {
		SwingActionRegistryContext<Model> actionContext = getActionContext();
		ResourceMap resourceMap = getResourceMap();
		ActionMap actionMap = getActionMap();

		// The selected reference, taken with getSelectionTargetPath(false), is what the
		// reference-based visibility checks below are judged against.
		ElementReference reference = NodeUtils.getReference(getSelectionTargetPath(false));

		javax.swing.Action action = actionMap.get("open");
		if (actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("openWith");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("openWindow");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("print");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("compress");
		// These actions are judged visible without the selected reference, so their visibility
		// does not depend on which node is selected.
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("decompress");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("extractAttachments");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("saveAs");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "open");

		menu.addSeparator();

		action = actionMap.get("acceptSimpleWorkflow");
		// Each workflow action that is shown brings its own trailing separator, in addition to the
		// fixed separator after both.
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			menu.add(action);
			menu.addSeparator();
		}

		action = actionMap.get("rejectSimpleWorkflow");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			menu.add(action);
			menu.addSeparator();
		}

		menu.addSeparator();

		action = actionMap.get("locate");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("setFolderAsRoot");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("flagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("unflagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		menu.add(new MarkingsMenu());

		menu.addSeparator();

		ActionSupport.addPlaceholder(menu, "navigate");

		menu.addSeparator();

		action = actionMap.get("copy");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("cut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("paste");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("merge");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "copy");

		action = actionMap.get("copyStamp");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		// Visibility for the link submenus is asked by key, because these submenus are not entries
		// of the action map.
		if (actionContext.isVisible("copyLink", reference)) {
			XMenu copyLinkMenu = new XMenu();
			ActionSupport.configureButton(copyLinkMenu, resourceMap, "copyLink");

			XMenu copyLinkLocalMenu = new XMenu(resourceMap.getString("Application.title"));

			// The clipboard local menu offers PREVIEW, EDIT and SHOW. The file and mail menus
			// below offer only PREVIEW and SHOW, plus the same quick edit and check-out entries
			// under the same flags.
			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "PREVIEW");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "EDIT");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.CLIPBOARD, "SHOW");
			if (action.isEnabled())
				copyLinkLocalMenu.add(action);

			// Quick edit and quick check-out/in links follow the same feature switches that gate
			// the quickEdit and quickCheckOut actions further down.
			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKEDIT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKCHECKOUT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "QUICKCHECKIN");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.CLIPBOARD, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					copyLinkLocalMenu.add(action);
			}

			copyLinkMenu.add(copyLinkLocalMenu);

			XMenu copyLinkRemoteMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.CLIPBOARD, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				copyLinkRemoteMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.CLIPBOARD, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				copyLinkRemoteMenu.add(action);

			copyLinkMenu.add(copyLinkRemoteMenu);
			// Disabled rather than removed when offline, so the entry keeps its place in the menu.
			copyLinkMenu.setEnabled(!isOffline());

			menu.add(copyLinkMenu);
		}

		if (actionContext.isVisible("fileLink", reference)) {
			XMenu fileLinkMenu = new XMenu(resourceMap.getString("fileLink.Action.text"));
			ActionSupport.configureButton(fileLinkMenu, resourceMap, "fileLink");

			XMenu fileLinkLocalMenu = new XMenu(resourceMap.getString("Application.title"));

			action = new CommandLinkAction(LinkSystem.FILE, "PREVIEW");
			if (action.isEnabled())
				fileLinkLocalMenu.add(action);
			action = new CommandLinkAction(LinkSystem.FILE, "SHOW");
			if (action.isEnabled())
				fileLinkLocalMenu.add(action);

			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKEDIT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKCHECKOUT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.FILE, "QUICKCHECKIN");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
				action = new CommandLinkAction(LinkSystem.FILE, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					fileLinkLocalMenu.add(action);
			}

			fileLinkMenu.add(fileLinkLocalMenu);

			XMenu fileLinkRemoteMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.FILE, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				fileLinkRemoteMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.FILE, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				fileLinkRemoteMenu.add(action);

			fileLinkMenu.add(fileLinkRemoteMenu);
			fileLinkMenu.setEnabled(!isOffline());

			menu.add(fileLinkMenu);
		}

		menu.addSeparator();

		action = actionMap.get("changeMimeType");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		menu.addSeparator();

		CreateMenu createMenu = new CreateMenu();
		menu.add(createMenu);

		action = actionMap.get("delete");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("rename");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		menu.addSeparator();

		action = actionMap.get("editSearch");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("edit");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("preview");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("previewInViewer");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		if (isQuickEditingEnabled()) {
			action = actionMap.get("quickEdit");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		if (isQuickCheckOutInEnabled()) {
			action = actionMap.get("quickCheckOut");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
			action = actionMap.get("quickCheckIn");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		action = actionMap.get("checkOut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("checkIn");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("cancelCheckOut");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		menu.addSeparator();

		action = actionMap.get("download");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			JMenuItem downloadItem = menu.add(action);
			// The rendition submenu reuses the text and icon of the download item just added. It
			// can only appear when download itself qualifies, and only if it reports itself
			// enabled.
			DownloadRenditionMenu renditionMenu = new DownloadRenditionMenu(downloadItem.getText(), downloadItem.getIcon(),
					new FileOpener(desktopService));
			if (renditionMenu.isEnabled())
				menu.add(renditionMenu);
		}

		action = actionMap.get("upload");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		menu.addSeparator();

		action = actionMap.get("review");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(actionMap.get("review"));

		menu.addSeparator();

		action = actionMap.get("editScript");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(actionMap.get("editScript"));

		if (isLinkingEnabled()) {
			menu.addSeparator();

			action = actionMap.get("linkTo");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);
		}

		// The linking placeholder is added whether or not linking is enabled. The filing
		// placeholder below is added only inside its feature check.
		ActionSupport.addPlaceholder(menu, "linking");

		if (isFilingEnabled()) {
			menu.addSeparator();

			action = actionMap.get("fileTo");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);

			action = actionMap.get("unfileFrom");
			if (action.isEnabled() && actionContext.isActionVisible(action, reference))
				menu.add(action);

			ActionSupport.addPlaceholder(menu, "filing");

			// Go-to is offered only with filing enabled, and is disabled while offline.
			GoToMenu goToMenu = new GoToMenu();
			goToMenu.setEnabled(!isOffline());
			menu.add(goToMenu);
		}

		menu.addSeparator();

		action = actionMap.get("showInMap");
		// The map feature switch is tested first, so no action state is consulted when maps are
		// off.
		if (isShowMapEnabled() && action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editGeoPosition");
		if (isShowMapEnabled() && action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "maps");

		menu.addSeparator();

		action = actionMap.get("openRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "remote");

		action = actionMap.get("startWorkflowRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "workflow");

		action = actionMap.get("editRulesRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		action = actionMap.get("editPermissionsRemote");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference))
			menu.add(action);

		ActionSupport.addPlaceholder(menu, "permission");

		boolean driveVisible = false;
		// The drive submenu is always added but stays hidden unless mount or unmount qualifies.
		// The separator before it is added either way.
		XMenu driveMenu = new XMenu();
		ActionSupport.configureButton(driveMenu, resourceMap, "drive");

		action = actionMap.get("mountFolder");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			driveMenu.add(action);
			driveVisible = true;
		}

		action = actionMap.get("unmountFolder");
		if (action.isEnabled() && actionContext.isActionVisible(action, reference)) {
			driveMenu.add(action);
			driveVisible = true;
		}

		driveMenu.setVisible(driveVisible);
		menu.addSeparator();
		menu.add(driveMenu);

		ActionSupport.addPlaceholder(menu, "drive");

		menu.addSeparator();

		action = actionMap.get("sendMailStamp");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		action = actionMap.get("sendMailAttachment");
		if (action.isEnabled() && actionContext.isActionVisible(action))
			menu.add(action);

		if (actionContext.isVisible("sendMail", reference)) {
			XMenu sendMailMenu = new XMenu(resourceMap.getString("sendMail.Action.text"));
			sendMailMenu.setToolTipText(resourceMap.getString("sendMail.Action.shortDescription"));
			sendMailMenu.setIcon(resourceMap.getIcon("sendMail.Action.icon"));

			XMenu sendLocalLinkMailMenu = new XMenu(resourceMap.getString("Application.title"));

			action = new CommandLinkAction(LinkSystem.MAIL, "PREVIEW");
			if (action.isEnabled())
				sendLocalLinkMailMenu.add(action);
			action = new CommandLinkAction(LinkSystem.MAIL, "SHOW");
			if (action.isEnabled())
				sendLocalLinkMailMenu.add(action);

			if (isQuickEditingEnabled()) {
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKEDIT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
			}

			if (isQuickCheckOutInEnabled()) {
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKCHECKOUT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
				action = new CommandLinkAction(LinkSystem.MAIL, "QUICKCHECKIN");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
				action = new CommandLinkAction(LinkSystem.MAIL, "CANCEL_CHECKOUT");
				if (action.isEnabled())
					sendLocalLinkMailMenu.add(action);
			}

			sendMailMenu.add(sendLocalLinkMailMenu);

			XMenu sendRemoteLinkMailMenu = new XMenu(resourceMap.getString("RemoteApplication.title"));

			action = new RemoteLinkAction(LinkSystem.MAIL, LinkService.LinkTarget.DETAILS);
			if (action.isEnabled())
				sendRemoteLinkMailMenu.add(action);
			action = new RemoteLinkAction(LinkSystem.MAIL, LinkService.LinkTarget.METADATA);
			if (action.isEnabled())
				sendRemoteLinkMailMenu.add(action);

			sendMailMenu.add(sendRemoteLinkMailMenu);
			sendMailMenu.setEnabled(!isOffline());

			menu.add(sendMailMenu);
		}

		// Unlike the link submenus, which stay visible but disabled when offline, sendTo is left
		// out entirely when offline or when the send command is off.
		if (actionContext.isVisible("sendTo", reference) && isSendCommandEnabled() && !isOffline()) {
			menu.addSeparator();

			XMenu sentToMenu = new XMenu();
			ActionSupport.configureButton(sentToMenu, resourceMap, "sendTo");

			sentToMenu.add(new LocalCommandMenu());

			menu.add(sentToMenu);
		}
	}

	/**
	 * Markings are fetched from the remote service when the submenu loads and are listed in
	 * MarkingComparator order.
	 */
	protected class MarkingsMenu extends XDynamicMenu {
		private static final long serialVersionUID = 1L;

		public MarkingsMenu() {
			ActionSupport.configureButton(this, getResourceMap(), "markings");
		}

		@Override
		public void load() {
			List<Marking> markings = remoteService.getMarkings();
			// List.sort reorders in place, so the list returned by getMarkings must be modifiable;
			// an unmodifiable list throws UnsupportedOperationException here.
			markings.sort(MarkingComparator.INSTANCE);
			for (Marking marking : markings)
				add(new MarkingItem(marking));
		}
	}

	/**
	 * The create submenu fills its entries lazily in load(), for the folder found above the
	 * selection when the menu was constructed.
	 */
	protected class CreateMenu extends XDynamicMenu {
		private static final long serialVersionUID = 1L;
		private TreePath path;

		public CreateMenu() {
			super("");

			ResourceMap resourceMap = getResourceMap();

			setText(resourceMap.getString("create.Action.text"));
			setToolTipText(getText());
			setIcon(resourceMap.getIcon("create.Action.icon"));

			// The target folder is taken once, when the menu is built from the current selection.
			// load() later uses this stored path even if the selection has changed since.
			path = getAncestorFolderPath(getSelectionTargetPath(true));
			setEnabled(isCreateMenuEnabled(path));
		}

		@Override
		protected void load() {
			addCreateMenuActions(this, path);
		}

		/**
		 * A disabled create menu is hidden rather than greyed out. So it never shows when offline,
		 * when no folder is selected, or when the folder disallows new children.
		 */
		@Override
		public boolean isVisible() {
			if (!super.isVisible())
				return false;
			return isEnabled();
		}
	}

	/**
	 * Creation needs to be online and needs a folder on the path that allows children. Any of
	 * these failing, including a path with no folder reference, yields false.
	 */
	public boolean isCreateMenuEnabled(TreePath path) {
		if (isOffline())
			return false;
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null)
			return false;
		if (!reference.isChildrenCreatable())
			return false;
		return true;
	}

	/**
	 * Destination for the link actions. The copy-link, send-mail and file-link submenus each build
	 * their entries with one of these values.
	 */
	protected enum LinkSystem {
		CLIPBOARD, MAIL, FILE
	}
}
