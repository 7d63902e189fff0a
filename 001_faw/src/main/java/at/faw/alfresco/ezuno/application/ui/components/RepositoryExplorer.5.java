package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.service.TargetOption;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import net.lingala.zip4j.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	private RemoteService remoteService;
	private DesktopService desktopService;
	
	private ElementReferenceLabelProvider labelProvider;
	
	protected class CheckinTask extends FileMetricsProgressTask<Void>
	{
		private RepositoryService.CheckInInfo info;
		private DocumentReference reference;
		private File file;
		
		public CheckinTask(TreePath path, RepositoryService.CheckInInfo info, File file)
		{
			this.info = info;
			// The document reference is resolved from the path when the task is created, not when
			// it runs.
			reference = NodeUtils.getDocumentReference(path);
			this.file = file;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(file));
			setMessage(file.getName());
			DataSource source = new FileDataSource(file);
			RepositoryService.ReferenceNode node = remoteService.checkIn(reference, source, info, this);
			// A null node publishes nothing; otherwise each local event goes through publish
			// instead of being raised directly from the background thread.
			if(node != null) node.getEvents(RepositoryExplorer.this).forEach(e -> publish(() -> publishLocalEvent(e)));
			return null;
		}
	}
	
	/**
	 * Keeps target equal to the first entry of targets: a null or empty array leaves target null,
	 * and a null single file leaves targets null.
	 */
	protected static class Target
	{
		private File target;
		private File[] targets;
		private String customTargetName;
		
		public Target(File[] targets)
		{
			this(targets,null);
		}

		public Target(File[] targets, String customTargetName)
		{
			this.targets = targets;
			if(targets != null && targets.length > 0) target = targets[0];
			this.customTargetName = customTargetName;
		}
		
		public Target(File target)
		{
			this(target,null);
		}
		
		public Target(File target, String customTargetName)
		{
			this.target = target;
			if(target != null) targets = new File[] {target};
			this.customTargetName = customTargetName;
		}

		public File[] getTargets()
		{
			return targets;
		}
		
		public File getTarget()
		{
			return target;
		}

		public String getCustomTargetName()
		{
			return customTargetName;
		}
	}
	
	protected QuickEditTask createQuickEditTask(FileOpener opener, DocumentReference... references)
	{
		// Null or empty input gives null instead of a task with nothing to do.
		if(references == null || references.length == 0) return null;
		return new QuickEditTask(opener, references);
	}

	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="quickCheckOutEnabled")
	public QuickCheckoutTask quickCheckOut()
	{
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		return createQuickCheckOutTask(new FileOpener(desktopService), NodeUtils.getReferences(paths, WorkingReference.class));
	}
	
	protected QuickCheckoutTask createQuickCheckOutTask(FileOpener opener, WorkingReference... references)
	{
		if(references == null || references.length == 0) return null;
		return new QuickCheckoutTask(opener, references);
	}
	
	public boolean isQuickCheckOutEnabled()
	{
		if(!isQuickCheckOutInEnabled()) return false;
		
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		// Every common-ancestor path must resolve to a working reference; one other node in the
		// selection disables the action.
		if(references.length == 0 || paths.length != references.length) return false;
		
		for(WorkingReference reference : references)
		{
			if(!isQuickCheckOutEnabled(reference)) return false;
		}
		return true;
	}
	
	protected boolean isQuickCheckOutEnabled(WorkingReference reference)
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(reference instanceof FolderReference)
		{
			if(!isQuickCheckOutInFolderEnabled()) return false;
			Pattern pattern = getQuickCheckOutInFolderPattern();
			if(pattern != null)
			{
				// A folder without a path skips the pattern check.
				ObjectPath path = ((FolderReference) reference).getPath();
				if(path != null && !pattern.matcher(path.toPathString()).matches()) return false;
			}
		}
		
		// if the object is already offline, counts the flag and not the action context 
		RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
		if(info.isAvailable()) return true;
		
		// if the document is locked or checked out, quick check out is disabled
		if(isOffline()) return false;
		if(!reference.isCheckOutEnabled()) return false;
		if(reference.isCheckedOut()) return false;
		
		if(getActionContext().isDisabled("quickCheckOut", reference)) return false;
		return true;
	}
	
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="quickCheckInEnabled")
	public QuickCheckinTask quickCheckIn()
	{
		// if both an element and one of its ancestors are selected, only the ancestor is checked in
		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		WorkingReference[] references = NodeUtils.getReferences(paths, WorkingReference.class);
		if(ArrayUtils.isEmpty(references)) return null;
		
		// A null result means the user cancelled the confirmation, so no task is created.
		RepositoryService.CheckInInfo info = confirmCheckIn(references);
		if(info == null) return null;
		
		return createQuickCheckInTask(info, references);
	}
	
	protected QuickCheckinTask createQuickCheckInTask(RepositoryService.CheckInInfo info, WorkingReference... references)
	{
		if(info == null || ArrayUtils.isEmpty(references)) return null;
		return new QuickCheckinTask(info, references);
	}
	
	public boolean isQuickCheckInEnabled()
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(isOffline()) return false;

		TreePath[] paths = TreeUtil.getCommonAncestors(getSelectionTargetPaths());
		for(TreePath path : paths)
		{
			// if any element in the selection is not a working reference, quick checkin is disabled
			WorkingReference reference = NodeUtils.getReference(path, WorkingReference.class);
			if(!isQuickCheckInEnabled(reference)) return false;
		}
		// An empty selection leaves the loop without a veto, so the action is enabled only if at
		// least one path was checked.
		return ArrayUtils.isNotEmpty(paths);
	}
	
	protected boolean isQuickCheckInEnabled(WorkingReference reference)
	{
		if(!isQuickCheckOutInEnabled()) return false;
		if(!isQuickCheckOutInFolderEnabled() && reference instanceof FolderReference) return false;
		if(isOffline()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(!reference.isCheckedOut()) return false;
		if(reference.isCheckedOut(false)) return false;
		
		RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
		if(!info.isAvailable()) return false;
		
		if(getActionContext().isDisabled("quickCheckIn", reference)) return false;
		return true;
	}

	protected boolean confirmCheckOut(ElementReference[] references)
	{
		// An empty list returns false without showing a dialog; only OK confirms, so closing the
		// dialog counts as cancel.
		if(ArrayUtils.isEmpty(references)) return false;
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmCheckOutDialog.title");
		String message = resourceMap.getString("confirmCheckOutDialog.message");
		ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, references);
		int result = JOptionPane.showConfirmDialog(getRootComponent(), view.getControl(), title, JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}
	
	public void executeCheckOut(TreePath path, FileOpener opener)
	{
		ElementReference reference = NodeUtils.getReference(path);
		executeTask(createCheckOutTask(opener, reference));
	}

	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="checkOutEnabled")
	public CheckoutTask checkOut()
	{
		TreePath[] paths = getSelectionTargetPaths();
		DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
		if(ArrayUtils.isEmpty(references)) return null;
		return createCheckOutTask(new FileOpener(desktopService), references);
	}
	
	public CheckoutTask createCheckOutTask(FileOpener opener, ElementReference... references)
	{
		if(ArrayUtils.isEmpty(references)) return null;
		// Only the first chosen target is used; a cancelled chooser yields no task.
		Target target = chooseSaveTarget();
		return target == null ? null : new CheckoutTask(opener, target.getTarget(), references);
	}

	public boolean isCheckOutEnabled()
	{
		if(isOffline()) return false;
		TreePath[] paths = getSelectionTargetPaths();
		DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
		if(ArrayUtils.isEmpty(references)) return false;
		for(DocumentReference reference : references)
		{
			if(!isCheckOutEnabled(reference)) return false;
		}
		return true;
	}
	
	protected boolean isCheckOutEnabled(DocumentReference reference)
	{
		if(isOffline()) return false;
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(reference.isVirtual()) return false;
		
		if(CheckOutSupport.isCheckedOut(reference)) return false;
		if(!reference.isCheckOutEnabled()) return false;
		
		if(getActionContext().isDisabled("checkOut", reference)) return false;
		return true;
	}

	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="checkInEnabled")
	public CheckinTask checkIn()
	{
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if(reference == null) return null;
		String fileName = reference.getName();

		String extension = FilenameUtils.getExtension(fileName);
		// The remote name's extension is passed to the file chooser; the check-in confirmation
		// appears only after a file was chosen, and cancelling either returns null.
		Target target = chooseOpenSource(true,false,false,extension);
		if(target != null)
		{
			File file = target.getTarget();
			RepositoryService.CheckInInfo info = confirmCheckIn(reference);
			if(info != null) return new CheckinTask(path, info, file);
		}
		return null;
	}
	
	public boolean isCheckInEnabled()
	{
		if(isOffline()) return false;
		// Normal check-in handles exactly one document and one local file.
		if(isMultiSelection()) return false;
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if(reference == null) return false;
		if(reference.isFrozen()) return false;
		if(!reference.isCheckedOut(true)) return false;
		// Quick checked-out documents are refused here, so normal check-in and quick check-in
		// never apply to the same document.
		if(remoteService.quickCheckInfo(reference).isCheckedOut()) return false;
		
		if(getActionContext().isDisabled("checkIn", reference)) return false;
		return true;
	}
	
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="compressEnabled")
	public CompressTask compress()
	{
		ElementReference[] sources = NodeUtils.getReferences(getSelectionTargetPaths());
		if(ArrayUtils.isEmpty(sources)) return null;
		
		// The archive is created in the parent folder of the primary selection.
		TreePath targetPath = getSelectionTargetPath(false).getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return null;
		
		// Suggested name is the base name of the first source plus ".zip", e.g. "Invoice.pdf"
		// gives "Invoice.zip".
		String targetName = StringUtils.join(new String[] {FilenameUtils.getBaseName(sources[0].getName()),CompressTask.EXT_ZIP});
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("compressDialog.title");
		String message = resourceMap.getString("compressDialog.message");
		targetName = (String) JOptionPane.showInputDialog(getRootComponent(), message, title, JOptionPane.QUESTION_MESSAGE, null, null, targetName);
		// A cancelled dialog returns null, and so does a blank name.
		if(StringUtils.isBlank(targetName)) return null;
		
		return new CompressTask(target, targetName, sources)
		{
			@Override
			protected void succeeded(ElementReference result) {
				new AddNodeRunnable(targetPath, result).select(true).run();
			}
		};
	}
	
	protected class CompressTask extends FileMetricsProgressTask<ElementReference>
	{
		public static final String EXT_ZIP = ".zip";
		
		private ElementReference[] sources;
		private FolderReference target;
		private String targetName;
		
		public CompressTask(FolderReference target, String targetName, ElementReference... sources)
		{
			this.target = target;
			// Appends ".zip" unless the name already ends with it in any case, e.g. "report"
			// becomes "report.zip" and "data.ZIP" stays as is.
			this.targetName = StringUtils.endsWithIgnoreCase(targetName, EXT_ZIP) ? targetName : StringUtils.join(new String[] {targetName,EXT_ZIP});
			this.sources = sources;
		}
		
		@Override
		protected ElementReference doInBackground() throws Exception
		{
			if(!ArrayUtils.isEmpty(sources))
			{
				ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
				FileContainer container = getRemoteService().getTempFileContainer().getChildFileContainer();
				try
				{
					File tempFolder = container.createFolder();
					for(ElementReference source : sources)
					{
						// copy all sources to local temp
						download(this, "compress.Action.download", source, tempFolder, TargetOption.OVERWRITE_EXISTING);
					}
					
					// The archive is written to its own folder so it is not among the entries
					// listed from tempFolder.
					File zipFolder = container.createFolder();
					File file = null;
					try(ZipFile zipFile = new ZipFile(new File(zipFolder,targetName)))
					{
						// Only top-level entries are listed; folders are added together with their
						// contents through addFolder.
						for(File entry : tempFolder.listFiles())
						{
							setMessage(resourceMap.getString("compress.Action.compress",entry));
							if(entry.isDirectory()) zipFile.addFolder(entry);
							else zipFile.addFile(entry);
						}
						// The upload below runs after the ZipFile has been closed by
						// try-with-resources.
						file = zipFile.getFile();
					}
					return upload(this, "compress.Action.upload", target, file);
				}
				finally
				{
					// Removes both temp folders, including the archive, whether the upload
					// succeeded or not.
					container.delete();
				}
			}
			// An empty source list produces no archive and a null result.
			return null;
		}
	}
	
	public boolean isCompressEnabled()
	{
		TreePath path = getSelectionTargetPath(false);
		ElementReference reference = NodeUtils.getReference(path);
		if(reference == null) return false;
		if(getActionContext().isDisabled("compress", reference)) return false;
		
		TreePath targetPath = path.getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return false;
		if(target.isVirtual()) return false;
		
		// Compress needs a real, non-virtual parent folder that allows new children, since the
		// archive is uploaded there.
		if(!target.isChildrenCreatable()) return false;
		return true;
	}
	
	@Action(block=Task.BlockingScope.APPLICATION, enabledProperty="decompressEnabled")
	public DecompressTask decompress()
	{
		TreePath path = getSelectionTargetPath(false);
		DocumentReference source = NodeUtils.getDocumentReference(path);
		if(source == null) return null;
		
		TreePath targetPath = path.getParentPath();
		FolderReference target = NodeUtils.getFolderReference(targetPath);
		if(target == null) return null;
		
		return new DecompressTask(source, target)
		{
			@Override
			protected void succeeded(FolderReference result) {
				new AddNodeRunnable(targetPath, result).select(true).run();
			}
		};
	}
	
	protected class DecompressTask extends FileMetricsProgressTask<FolderReference>
	{
		private DocumentReference source;
		private FolderReference target;
		
		public DecompressTask(DocumentReference source, FolderReference target)
		{
			this.source = source;
			this.target = target;
		}
		
		@Override
		protected FolderReference doInBackground() throws Exception {
			// A virtual target folder cannot receive the new folder, so the parent of the archive
			// document is used instead.
			if(target.isVirtual()) target = remoteService.getParent(source);
			
			ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
			FileContainer container = remoteService.getTempFileContainer().getChildFileContainer();
			try
			{
				setMetrics(FileMetrics.getMetrics(source));
				setMessage(resourceMap.getString("decompress.Action.download", source.getName()));
				// Downloads into a fresh folder of the child container; a null result aborts the
				// task with an OperationException.
				File file = remoteService.downloadDocument(source, container.createFolder(), TargetOption.DELETE_EXISTING, this);
				if(file == null) throw new OperationException("Failed to download zip file");
				
				try(ZipFile zip = new ZipFile(file))
				{
					if(zip.isEncrypted())
					{
						String password = promptForPassword();
						// A cancelled or closed password dialog cancels the whole task instead of
						// trying to extract without a password.
						if(password == null)
						{
							cancel(true);
							return null;
						}
						zip.setPassword(password.toCharArray());
					}
	
					// With run-in-thread set, extractAll returns at once and extraction continues
					// on a zip4j thread; the loop below polls the progress monitor until that
					// thread is no longer busy.
					zip.setRunInThread(true);
					net.lingala.zip4j.progress.ProgressMonitor monitor = zip.getProgressMonitor();
					File folder = container.createFolder();
					zip.extractAll(folder.getAbsolutePath());
					
					// Each pass either finishes (monitor not busy: create the folder and upload)
					// or reports extraction progress; the loop ends early only when the task is
					// cancelled.
					do
					{
						if(monitor.getState() != net.lingala.zip4j.progress.ProgressMonitor.State.BUSY)
						{
							// The new repository folder is named after the downloaded archive,
							// e.g. "archive.zip" becomes "archive".
							String targetName = FilenameUtils.getBaseName(file.getName());
							FolderReference folderReference = remoteService.createFolder(target, targetName, null);
							File[] files = folder.listFiles();
							// Progress metrics are reset from the download to the extracted
							// top-level files being uploaded.
							setMetrics(FileMetrics.getMetrics(files,null));
							for(File newFile : files)
							{
								// stop uploading when cancelled, the created folder is still returned
								if(isCancelled()) break;
								upload(this, "decompress.Action.upload", folderReference, newFile);
							}
							return folderReference;
						}
						else
						{
							// Clamps the reported percentage into 0..100 before it reaches the
							// message and the progress bar.
							int percent = Math.min(100, Math.max(0, monitor.getPercentDone()));
							String fileName = monitor.getFileName();
							setMessage(resourceMap.getString("decompress.Action.extract", fileName, percent));
							setProgress(percent);
						}
					}
					while(!isCancelled());
					
					// Reached only on cancel while extraction is still running; asks zip4j to stop
					// its extraction thread.
					monitor.setCancelAllTasks(true);
					return null; // no success when cancelled
				}
			}
			finally
			{
				// Deleting the child container removes the downloaded archive and the extracted
				// files on success, failure and cancel alike.
				if(container != null) container.delete();
			}
		}
		
		/**
		 * Shows the password dialog on the event dispatch thread and blocks the background thread
		 * until it closes; fireInput brackets the wait for user input. Returns null unless OK is
		 * pressed.
		 */
		protected String promptForPassword() throws InvocationTargetException, InterruptedException
		{
			RunnableWithResult<String> runnable = new RunnableWithResult<String>()
			{
				@Override
				protected String doRun()
				{
					ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
					String title = resourceMap.getString("decompressPasswordDialog.title");
					ComponentFactory factory = ComponentFactory.getInstance();
					JLabel label = factory.createLabel(resourceMap.getString("decompressPasswordDialog.label"));
					JPasswordField input = factory.createPasswordField();
					int result = JOptionPane.showConfirmDialog(getRootComponent(), new Object[] {label,input}, title, JOptionPane.OK_CANCEL_OPTION);
					if(result == JOptionPane.OK_OPTION) return new String(input.getPassword());
					else return null;
				}
			};
			fireInput(true);
			SwingUtilities.invokeAndWait(runnable);
			fireInput(false);
			return runnable.getResult();
		}
	}
}
