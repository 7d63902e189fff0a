package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.exceptions.ServiceException;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.swing.XLoadingMenu;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a view for repository elements offering an overview and basic editing and navigation
 * functionality.  
 */
public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);

	private RemoteService remoteService;
	private LinkService linkService;
	
	protected enum LinkSystem {CLIPBOARD, MAIL, FILE}	
	
	/**
	 * Carries one save target or several. With the array constructor, the single target is the
	 * first element, or null when the array is null or empty. With the single-file constructor,
	 * the array wraps that file, or is null when the file is null.
	 */
	protected static class Target {	
		private File target;
		private File[] targets;
		private String customTargetName;
		
		public Target(File[] targets) {
			this(targets, null);
		}
		
		public Target(File[] targets, String customTargetName) {
			this.targets = targets;
			if (targets != null && targets.length > 0) {
				this.target = targets[0];
			}
			this.customTargetName = customTargetName;
		}
		
		public Target(File target) {
			this(target, null);
		}
		
		public Target(File target, String customTargetName) {
			this.target = target;
			if (target != null) {
				this.targets = new File[] {target};
			}
			this.customTargetName = customTargetName;
		}

		public File[] getTargets() {
			return targets;
		}
		
		public File getTarget() {
			return target;
		}	
		
		public String getCustomTargetName() {
			return customTargetName;
		}
	}
	
	/**
	 * Each selected reference must pass, so one failing reference disables sending for the whole
	 * selection. An empty selection also disables it. With attachments, only document references
	 * count, and each is checked against the size confirmation and the "sendMailAttachment" rule;
	 * otherwise each is checked against the "sendMailStamp" rule.
	 */
	protected boolean isSendMailEnabled(boolean attached) {
		if (isOffline()) {
			return false;
		}
		TreePath paths[] = getSelectionTargetPaths();
		ElementReference references[] = attached ? NodeUtils.getDocumentReferences(paths) : NodeUtils.getReferences(paths);
		if (ArrayUtils.isEmpty(references)) {
			return false;
		}
		for (ElementReference reference : references) {
			if (attached) {
				long fileSize = reference.getSize();
				if (!isFileSizeConfirmed(fileSize)) {
					return false;
				}
				if (getActionContext().isDisabled("sendMailAttachment", reference)) {
					return false;
				}
			} else {
				if (getActionContext().isDisabled("sendMailStamp", reference)) {
					return false;
				}
			}
		}
		return true;
	}	

	protected class CommandLinkAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private LinkSystem system;
		private CommandDescriptor descriptor;
		private Map<String, String> parameters;
		
		public CommandLinkAction(LinkSystem system, String commandName) {
			this.system = system;
			this.descriptor = new CommandDescriptor(commandName);
			ResourceMap resourceMap = getResourceMap();
			String name = ActionSupport.createActionName("commandLinkFor", system.name());
			ActionSupport.configureAction(this, resourceMap, name, descriptor.getDescription());
		}
		
		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}
		
		public LinkSystem getSystem() {
			return system;
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}			
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return false;
			}
			// Folders and other non-document references are allowed only for the SHOW command. Any
			// other command needs every selected element to be a document.
			for (ElementReference reference : references) {
				if (!(reference instanceof DocumentReference)) {
					if (!descriptor.getCommandName().equals("SHOW")) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return;
			}
			// The descriptor is shared by every invocation and changed in place, so the sender and
			// arguments are set again before each link is built.
			descriptor.setSender(remoteService.getConnectionState().getUser().getUserName());
			LinkSystem system = getSystem();
			if (system == LinkSystem.CLIPBOARD) {
				List<ClipboardSupport.Link> links = new ArrayList<>();
				for (ElementReference reference : references) {
					// The arguments must be set before getCommandLink in every pass, or each URL
					// would carry the identity of the previous reference.
					descriptor.setArguments(reference.getIdentity().getIdPart());
					String url = linkService.getCommandLink(descriptor, parameters);
					links.add(new ClipboardSupport.Link(url, getLinkTitle(reference), descriptor.getDescription()));
				}
				ClipboardSupport.copyHyperlink(links.toArray(new ClipboardSupport.Link[links.size()]));
			} else if (system == LinkSystem.MAIL) {
				FileMetricsProgressTask<File> task = createSendMailStampTask(new StampBuilder.StampDecorator() {
							@Override
							public String getTitle(StampBuilder builder, ElementReference reference) {
								return getLinkTitle(reference);
							}
							@Override
							public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
								// The list passed in is ignored, so each stamp holds exactly one
								// action: this command for that reference.
								return Collections.singletonList(getStampBuilder().getCommandAction(descriptor.getCommandName(), reference.getIdentity().getIdPart()));
							}
						}, references, false);
				executeTask(task);
			} else if (system == LinkSystem.FILE) {
				// Only the first selected element gets a link file. A null target means the save
				// dialog was left without a choice, and nothing is written.
				ElementReference reference = references[0];
				Target target = chooseSaveTarget(linkService.getLinkFileName(reference.getName()));
				if (target != null) {
					descriptor.setArguments(reference.getIdentity().getIdPart());
					linkService.writeLinkFile(target.getTarget(), linkService.getCommandLink(descriptor, parameters));
				}
			} else {
				// Reached only if LinkSystem gains a value that no branch handles.
				throw new IllegalArgumentException("Unknown link system " + system);
			}
		}
	}
	
	protected class RemoteLinkAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private LinkSystem system;
		private LinkService.LinkTarget target;
		private Map<String, String> parameters;

		public RemoteLinkAction(LinkSystem system, LinkService.LinkTarget target) {
			this.system = system;
			this.target = target;
			ResourceMap resourceMap = getResourceMap();
			ActionMap actionMap = getActionMap();
			javax.swing.Action action;
			// The label is copied from "openRemote" for DETAILS and from "editRemote" for every
			// other target. The chosen action must exist in the action map, or getValue fails.
			if (target == LinkService.LinkTarget.DETAILS) {
				action = actionMap.get("openRemote");
			} else {
				action = actionMap.get("editRemote");
			}
			String name = ActionSupport.createActionName("remoteLinkFor", system.name());
			ActionSupport.configureAction(this, resourceMap, name, action.getValue(NAME));
		}

		protected String getName() {
			return (String) getValue(NAME);
		}

		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		public LinkSystem getSystem() {
			return system;
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}			
			// Unlike command links, any kind of selected element is accepted here.
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return false;
			}
			return true;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath paths[] = getSelectionTargetPaths();
			ElementReference references[] = NodeUtils.getReferences(paths);
			if (references == null || references.length == 0) {
				return;
			}
			LinkSystem system = getSystem();
			if (system == LinkSystem.CLIPBOARD) {
				List<ClipboardSupport.Link> links = new ArrayList<>();
				for (ElementReference reference : references) {
					String url = linkService.getRemoteLink(reference, this.target, parameters);
					links.add(new ClipboardSupport.Link(url, getLinkTitle(reference), getName()));
				}
				ClipboardSupport.copyHyperlink(links.toArray(new ClipboardSupport.Link[links.size()]));
			} else if (system == LinkSystem.MAIL) {
				FileMetricsProgressTask<File> task = createSendMailStampTask(new StampBuilder.StampDecorator() {
							@Override
							public String getTitle(StampBuilder builder, ElementReference reference) {
								return getLinkTitle(reference);
							}
							@Override
							public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
								return Collections.singletonList(getStampBuilder().getRemoteAction(reference, RemoteLinkAction.this.target));
							}
						}, references, false);
				executeTask(task);
			} else if (system == LinkSystem.FILE) {
				ElementReference reference = references[0];
				Target target = chooseSaveTarget(linkService.getLinkFileName(reference.getName()));
				if (target != null) {
					linkService.writeLinkFile(target.getTarget(), linkService.getRemoteLink(reference, this.target, parameters));
				}
			} else {
				throw new IllegalArgumentException("Unknown link system " + system);
			}
		}
	}	
	
	protected class GoToAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private transient ElementReference reference;
		private transient FolderReference parentReference;
		private boolean primary;
		
		public GoToAction(ElementReference reference, FolderReference parentReference, boolean onlyPath) {
			StringBuilder sb = new StringBuilder();
			if (parentReference != null) {
				String path = getLabelProvider().getDisplayPath(parentReference);
				// Long paths are cut in the middle to 150 characters so that the start and end
				// stay readable.
				sb.append(StringUtils.abbreviateMiddle(path, "...", 150));
				sb.append("/");
			}
			if (!onlyPath) {
				sb.append(getLabelProvider().getLabel(reference, ConfigurableLabelProvider.LabelType.LABEL));
			}
			// Only Condition.TRUE counts as primary. Any other condition gives false.
			primary = reference.isPrimaryParent(parentReference) == Condition.TRUE ? true : false;
			// In path-only mode the entry stands for the parent folder, so it shows that folder's
			// icon.
			Icon icon = getLabelProvider().getIcon(onlyPath ? parentReference : reference);
			this.putValue(NAME, sb.toString());
			this.putValue(SMALL_ICON, icon);
			this.reference = reference;
			this.parentReference = parentReference;
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline();
		}
		
		public boolean isPrimary() {
			return primary;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			show(reference, parentReference);
		}
	}
		
	protected class DownloadRenditionMenu extends XLoadingMenu<String> {
		private static final long serialVersionUID = 1L;
		private transient DocumentReference reference;
		private transient FileOpener opener;
		
		public DownloadRenditionMenu(String name, Icon icon, FileOpener openener) {
			super(false);
			this.setText(name + "...");
			this.setIcon(icon);
			// The reference comes from the selection when the menu is built and is not refreshed.
			// The menu is disabled when the selection is not a document or is virtual.
			TreePath path = getSelectionTargetPath(false);
			reference = NodeUtils.getDocumentReference(path);
			opener = openener;
		}

		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline() && reference != null && !reference.isVirtual(); 
		}		
		
		@Override
		protected PageIterator<String> fetch() {
			// All thumbnail definitions arrive in one call and become a single page. Each
			// definition is turned into one download action in process.
			return new PageIteratorImpl<>(Arrays.asList(getRemoteService().getThumbnailDefinitions(reference)));
		}
		
		@Override
		protected void process(String rendition) {
			add(new DownloadRenditionAction(reference, rendition, opener));
		}
	}	
	
	protected class DownloadRenditionAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private transient ElementReference reference;
		private String rendition;
		private transient FileOpener opener;
		
		public DownloadRenditionAction(ElementReference reference, String rendition, FileOpener opener) {
			ResourceMap resourceMap = getResourceMap();
			String key = "rendition." + rendition;
			// When no "rendition.<name>.text" resource exists, the raw rendition name is used as
			// the label.
			putValue(NAME, Objects.requireNonNullElse(resourceMap.getString(key + ".text"), rendition));
			putValue(SMALL_ICON, resourceMap.getIcon(key + ".icon"));
			this.reference = reference;
			this.rendition = rendition;
			this.opener = opener;
		}
		
		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isOnline() && reference != null && !reference.isVirtual() && rendition != null; 
		}			
	
		@Override
		public void actionPerformed(ActionEvent e) {
			Target target = chooseSaveTarget();
			if (target != null) {
				// 10 s is 10,000 ms to connect and 30 min is 1,800,000 ms to read. Both fit in the
				// int that URLConnection expects.
				Number connectTimeout = Long.valueOf(TimeUnit.SECONDS.toMillis(10));
				Number readTimeout = Long.valueOf(TimeUnit.MINUTES.toMillis(30));
				executeTask(new DownloadRenditionTask(opener, target.getTarget(), reference, rendition, connectTimeout, readTimeout));
			}
		}
	}
	
	protected class DownloadRenditionTask extends FileMetricsProgressTask<File> {
		private File target;
		private FileOpener opener;
		private ElementReference reference; 
		private String rendition;
		private Number connectTimeout;
		private Number readTimeout;
		
		public DownloadRenditionTask(FileOpener opener, File target, ElementReference reference, String rendition, Number connectTimeout, Number readTimeout) {
			this.target = target;
			this.opener = opener;
			this.reference = reference;
			this.rendition = rendition;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
		}
		
		@Override
		protected File doInBackground() throws Exception {
			// This call is outside the try block, so its exceptions are not wrapped in
			// ServiceException.
			String url = getRemoteService().getThumbnailURL(reference, rendition, true, false);
			try {
				URLConnection connection = new URL(url).openConnection();
				if (connectTimeout != null) {
					connection.setConnectTimeout(connectTimeout.intValue());
				}
				if (readTimeout != null) {
					connection.setReadTimeout(readTimeout.intValue());
				}
				File file = target;
				// For a directory target, the file name is the element's base name with the
				// extension for the response content type appended as returned. For example,
				// "report.docx" becomes "report" plus that extension. Any other target is written
				// as is.
				if (file.isDirectory()) {
					String extension = MimeTypeSupport.getExtension(connection.getContentType());
					String fileName = FilenameUtils.getBaseName(reference.getName()).concat(extension);
					file = new File(target, fileName);
				}
				try (InputStream stream = connection.getInputStream()) {
					FileUtils.copyInputStreamToFile(stream, file);
				}
				return file;
			} catch (Exception ex) {
				throw new ServiceException("Failed to download rendition", ex);
			}
		}
		
		@Override
		protected void succeeded(File file) {
			// The file is opened only after the user confirms. If opening fails, the error is
			// logged and the downloaded file is kept.
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException ex) {
					RepositoryExplorer.logger.error("Error opening downloaded rendition " + file, ex);
				}
			}
		}
	}	
	
	protected abstract class DefaultStampDecorator extends StampBuilder.StampDecorator {
		@Override
		public List<StampBuilder.StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampBuilder.StampAction> actions) {
			String id = reference.getIdentity().getIdPart();
			actions.add(builder.getCommandAction("EDIT", id));
			actions.add(builder.getCommandAction("SHOW", id));
			if (reference instanceof DocumentReference) {
				actions.add(builder.getCommandAction("PREVIEW", id));
				if (isQuickEditingEnabled()) {
					actions.add(builder.getCommandAction("QUICKEDIT", id));
				}
				if (isQuickCheckOutInEnabled()) {
					actions.add(builder.getCommandAction("QUICKCHECKOUT", id));
					actions.add(builder.getCommandAction("QUICKCHECKIN", id));
					actions.add(builder.getCommandAction("CANCEL_CHECKOUT", id));
				}
			}
			actions.add(builder.getRemoteAction(reference, LinkService.LinkTarget.DETAILS));
			actions.add(builder.getRemoteAction(reference, LinkService.LinkTarget.METADATA));
			return actions;
		}
	}
	
	protected class CreateFromTemplateAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private TreePath targetPath;
		private transient Template template;
		
		public CreateFromTemplateAction(TreePath targetPath, Template template) {
			this.targetPath = targetPath;
			this.template = template;
			this.putValue(SMALL_ICON, getIcon(template));
			this.putValue(NAME, template.getName());
			String description = template.getDescription();
			this.putValue(LONG_DESCRIPTION, description);
			this.putValue(SHORT_DESCRIPTION, description);
		}

		/**
		 * Without its own icon, a template shows the icon of its file.
		 */
		protected Icon getIcon(Template template) {
			Icon icon = template.getIcon();
			if (icon == null) {
				icon = AbstractViewComponent.getApplication().getFileView().getIcon(template.getFile());
			}
			return icon;
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			if (isOffline()) {
				return false;
			}
			if (targetPath == null || template == null) {
				return false;
			}
			// Templates can only be instantiated into a folder target.
			return NodeUtils.isFolderReference(targetPath);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			createFromTemplate(this.targetPath, this.template);
		}
	}	
	
	protected class SendMessageAction extends SendCommandAction {
		private static final long serialVersionUID = 1L;

		public SendMessageAction() {
			super(null, "MESSAGE");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath[] paths = getSelectionTargetPaths();
			ElementReference refs[] = NodeUtils.getReferences(paths);
			String stamp = getStampBuilder().build(new DefaultStampDecorator() {
				@Override
				public String getTitle(StampBuilder builder, ElementReference reference) {
					return getLinkTitle(reference);
				}
			}, refs);
			// The stamp is sent Base64-encoded behind a "BASE64:" prefix. The bytes come from the
			// platform default charset.
			stamp = "BASE64:" + Base64.encodeBase64String(stamp.getBytes());
			execute(stamp);
		}
	}	
}
