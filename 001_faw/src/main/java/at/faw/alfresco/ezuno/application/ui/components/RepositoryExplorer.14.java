package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.support.FileSupport;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RepositoryService;
import at.faw.alfresco.ezuno.service.TargetOption;
import at.faw.application.ResourceMap;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);

	private RemoteService remoteService;

	/**
	 * Canonical paths resolve "..", "." and symbolic links, so a remote name such as "../x" or one
	 * holding a separator cannot place a folder outside the directory. The directory itself is
	 * rejected too, so a name that resolves back to it fails. A path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isWithinDirectory(File directory, File child) {
		try {
			java.nio.file.Path basePath = directory.getCanonicalFile().toPath();
			java.nio.file.Path childPath = child.getCanonicalFile().toPath();
			return !childPath.equals(basePath) && childPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	protected class ModifyNodeRunnable extends AbstractNodeRunnable {
		protected ElementReference reference;
		private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

		public ModifyNodeRunnable(ElementReference reference) {
			this.reference = reference;
		}

		/**
		 * Returns this, so the call can be chained before run().
		 */
		public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
			this.modification = modification;
			return this;
		}

		@Override
		protected Node<?> doRun() {
			// Returns the first node produced by the listeners of the modified event, or null when
			// none responds or there is no reference.
			if (reference != null) {
				return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, modification, reference)).stream()
						.findFirst().orElse(null);
			}
			return null;
		}
	}

	protected class ExtractAttachmentsTask extends FileMetricsProgressTask<Set<TreePath>> {
		private TreePath[] paths;

		public ExtractAttachmentsTask(TreePath... paths) {
			// Only the common ancestors are kept, so a document that is selected along with an
			// ancestor is not extracted twice.
			this.paths = TreeUtil.getCommonAncestors(paths);
		}

		@Override
		protected Set<TreePath> doInBackground() throws Exception {
			// A set, so a parent shared by several documents is refreshed only once in succeeded.
			Set<TreePath> result = new HashSet<>();
			for (TreePath path : paths) {
				DocumentReference reference = NodeUtils.getDocumentReference(path);
				if (reference != null) {
					setMessage(reference.getName());
					remoteService.executeAction(reference, "aeim.extract.attachments", null);
					TreePath parentPath = path.getParentPath();
					if (parentPath != null) {
						result.add(parentPath);
					}
				}
			}
			return result;
		}

		@Override
		protected void succeeded(Set<TreePath> result) {
			for (TreePath path : result) {
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
				}
			}
		}
	}

	protected class UploadDocumentTask extends FileMetricsProgressTask<DocumentReference> {
		private TreePath path;
		private RepositoryService.CheckInInfo info;
		private DocumentReference reference;
		private File file;

		public UploadDocumentTask(TreePath path, RepositoryService.CheckInInfo info, File file) {
			this.path = path;
			this.info = info;
			// The document reference is taken from the path when the task is built, not when it
			// runs.
			this.reference = NodeUtils.getDocumentReference(path);
			this.file = file;
		}

		@Override
		protected DocumentReference doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(file));
			setMessage(file.getName());
			DataSource source = new FileDataSource(file);
			return remoteService.uploadDocument(reference, source, info, this);
		}

		@Override
		protected void succeeded(DocumentReference reference) {
			if (reference != null) {
				new ModifyNodeRunnable(reference).modification(ElementReferenceModifiedEvent.Modification.CONTENT).run();
				// The uploaded document's path is selected again after its node is refreshed.
				selectPath(path, true);
			}
		}
	}

	protected class UploadTask extends FileMetricsProgressTask<RepositoryTreeNode> {
		private TreePath targetPath;
		private File[] files;
		private boolean editOnSuccess;

		public UploadTask(TreePath targetPath, File... files) {
			this.targetPath = targetPath;
			this.files = files;
		}

		public void setEditOnSuccess(boolean editOnSuccess) {
			this.editOnSuccess = editOnSuccess;
		}

		public boolean isEditOnSuccess() {
			return editOnSuccess;
		}

		@Override
		protected RepositoryTreeNode doInBackground() throws Exception {
			return uploadFilesInBackground(targetPath, files);
		}

		protected RepositoryTreeNode uploadFilesInBackground(TreePath targetPath, File... files) {
			if (targetPath == null || files == null || files.length == 0) {
				return null;
			}
			// Metrics use the same hidden-file filter as the upload, so the progress total matches
			// what is sent.
			setMetrics(FileMetrics.getMetrics(files, getHiddenFileFilter()));
			RepositoryTreeNode parentNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			RepositoryTreeNode primaryNode = null;
			for (File file : files) {
				// Every file is uploaded, but only the node of the last accepted file is returned
				// and selected. A hidden or cancelled last file yields null even when earlier
				// files were uploaded.
				primaryNode = uploadFileInBackground(parentNode, file);
			}
			return primaryNode;
		}

		protected RepositoryTreeNode uploadFileInBackground(RepositoryTreeNode parentNode, File file) {
			if (isCancelled()) {
				return null;
			}
			if (!getHiddenFileFilter().accept(file)) {
				return null;
			}
			setMessage(file.getName());
			RepositoryTreeNode newNode = null;
			FolderReference parentReference = (FolderReference) parentNode.getUserObject();
			if (file.isDirectory()) {
				FolderReference reference = remoteService.createFolder(parentReference, file.getName(), null);
				newNode = new RepositoryTreeNode(reference);
				// Each node is handed to publishResults as soon as it is created, so the tree
				// grows during the upload and not only at the end.
				publishResults(new AddNodeRunnable(parentNode, newNode));
				File[] files = file.listFiles(getHiddenFileFilter());
				for (int index = 0; index < files.length; index++) {
					uploadFileInBackground(newNode, files[index]);
				}
			} else {
				DataSource source = new FileDataSource(file);
				DocumentReference reference = remoteService.createDocument(parentReference, source, null, this);
				newNode = new RepositoryTreeNode(reference);
				publishResults(new AddNodeRunnable(parentNode, newNode));
			}
			return newNode;
		}

		@Override
		protected void succeeded(RepositoryTreeNode primaryNode) {
			if (primaryNode == null) {
				return;
			}
			// The selection path is built from targetPath, which the new node was added under.
			TreePath newPath = targetPath.pathByAddingChild(primaryNode);
			selectPath(newPath, true);
			if (isEditOnSuccess()) {
				editNameAtPath(primaryNode.getTreePath());
			}
		}

		@Override
		protected void cancelled() {
			// Nodes added before the cancel may not match the server, so the target's children are
			// reloaded.
			refreshChildren(targetPath);
			super.cancelled();
		}

	}

	/**
	 * Creates a folder for each directory and uploads its children into it recursively. For a
	 * directory the new folder is returned, otherwise the new document.
	 */
	protected ElementReference upload(ProgressMonitor monitor, String messageKey, FolderReference parentReference,
			File file) {
		ResourceMap resourceMap = getResourceMap();
		// Without a message key the plain name is shown. With one, the name fills in the resource
		// text.
		monitor.message(messageKey == null ? file.getName() : resourceMap.getString(messageKey, file.getName()));
		if (file.isDirectory()) {
			parentReference = remoteService.createFolder(parentReference, file.getName(), null);
			for (File childFile : file.listFiles()) {
				upload(monitor, messageKey, parentReference, childFile);
			}
			return parentReference;
		}
		return remoteService.createDocument(parentReference, new FileDataSource(file), null, monitor);
	}

	/**
	 * Returns null when cancelled, when the reference is null or of another kind, or when the
	 * folder name would leave the target. Document failures are wrapped in an ApplicationException
	 * that keeps the cause.
	 */
	protected File download(ProgressMonitor monitor, String messageKey, ElementReference reference, File target,
			TargetOption option) {
		if (monitor.isCancelled()) {
			return null;
		}
		if (reference == null) {
			return null;
		}
		ResourceMap resourceMap = getResourceMap();
		monitor.message(messageKey == null ? reference.getName() : resourceMap.getString(messageKey, reference.getName()));
		if (reference instanceof DocumentReference) {
			try {
				return remoteService.downloadDocument((DocumentReference) reference, target, option, monitor);
			} catch (Exception e) {
				throw new ApplicationException("Failed to download document " + reference + " caused by: " + e.getMessage(),
						e);
			}
		} else if (reference instanceof FolderReference) {
			// A file target means "next to this file", so the folder is created in its parent.
			if (target.isFile()) {
				target = target.getParentFile();
			}
			File childTarget = new File(target, reference.getName());
			if (!isWithinDirectory(target, childTarget)) {
				logger.warn("Skipping folder with invalid name " + reference.getName());
				return null;
			}
			// mkdirs returns false when the folder already exists, so success is judged by
			// exists() instead. An existing folder is reused.
			childTarget.mkdirs();
			if (childTarget.exists()) {
				PageIterator<ElementReference> result = remoteService.getChildren(reference);
				// Integer.MAX_VALUE asks for all children, not one page.
				List<ElementReference> children = PageIteratorSupport.getResult(result, Integer.MAX_VALUE,
						remoteService.getRepository());
				for (ElementReference child : children) {
					// Checked before each child, so a cancel stops a deep folder tree early.
					if (monitor.isCancelled()) {
						return null;
					}
					download(monitor, messageKey, child, childTarget, option);
				}
				// Runs after the children are written, because creating entries inside the folder
				// changes its modification time on disk. This keeps the repository dates on the
				// folder.
				FileSupport.updateTime(childTarget, reference.getModifiedDate(), null, reference.getCreateDate());
			}
			return childTarget;
		}
		return null;
	}

	protected class DownloadTask extends FileMetricsProgressTask<List<File>> {
		private File target;
		private FileOpener opener;
		private ElementReference[] references;

		public DownloadTask(FileOpener opener, File target, ElementReference... references) {
			this.target = target;
			this.opener = opener;
			this.references = references;
		}

		@Override
		protected List<File> doInBackground() throws Exception {
			List<File> files = new ArrayList<>();
			for (ElementReference reference : references) {
				// Existing local files are overwritten here, while a check-out renames them
				// instead.
				File file = RepositoryExplorer.this.download(this, null, reference, target, TargetOption.OVERWRITE_EXISTING);
				if (file != null) {
					files.add(file);
				}
			}
			return files;
		}

		@Override
		protected void succeeded(List<File> files) {
			// A single result opens that file. Several results open the target folder instead.
			File file = files.size() > 1 ? target : files.get(0);
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException e) {
					logger.error("Error opening downloaded file " + file, e);
				}
			}
		}
	}

	protected class QuickCheckinTask extends FileMetricsProgressTask<Void> {
		private RepositoryService.CheckInInfo info;
		private WorkingReference[] references;

		public QuickCheckinTask(RepositoryService.CheckInInfo info, WorkingReference... references) {
			this.info = info;
			// A null array becomes an empty one, so the loops below simply do nothing.
			this.references = references == null ? new WorkingReference[0] : references;
		}

		@Override
		protected Void doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			// All metrics are gathered before the first check-in, so the progress total is known
			// from the start.
			for (WorkingReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			for (WorkingReference reference : references) {
				if (isCancelled()) {
					return null;
				}
				setMessage(reference.getName());
				RepositoryService.ReferenceNode node = remoteService.quickCheckIn(reference, info, this);
				if (node != null) {
					// Events go through publish instead of being fired directly from the
					// background loop.
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
			return null;
		}

	}

	protected class QuickCheckoutTask extends FileMetricsProgressTask<List<RepositoryService.ReferenceNode>> {
		private WorkingReference[] references;
		private FileOpener opener;

		public QuickCheckoutTask(FileOpener opener, WorkingReference... references) {
			this.opener = opener;
			this.references = references == null ? new WorkingReference[0] : references;
		}

		@Override
		protected List<RepositoryService.ReferenceNode> doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			for (WorkingReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			List<RepositoryService.ReferenceNode> nodes = new ArrayList<>();
			for (WorkingReference reference : references) {
				if (isCancelled()) {
					return nodes;
				}
				setMessage(reference.getName());
				RepositoryService.ReferenceNode node = remoteService.quickCheckOut(reference, this);
				if (node != null) {
					nodes.add(node);
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
			return nodes;
		}

		@Override
		protected void succeeded(List<RepositoryService.ReferenceNode> result) {
			// A file is opened only when exactly one reference was checked out. Several check-outs
			// open nothing.
			if (result != null && result.size() == 1) {
				RepositoryService.ReferenceNode node = result.get(0);
				File file = node.getFile();
				if(file != null) {
					try {
						opener.open(file);
					} catch (RuntimeException e) {
						logger.error("Error opening quick checked out reference " + file, e);
					}
				}
			}
		}
	}

	protected class QuickEditTask extends FileMetricsProgressTask<List<File>> {
		private DocumentReference[] references;
		private FileOpener opener;

		public QuickEditTask(FileOpener opener, DocumentReference... references) {
			this.opener = opener;
			this.references = references == null ? new DocumentReference[0] : references;
		}

		@Override
		protected List<File> doInBackground() throws Exception {
			FileMetrics metrics = new FileMetrics();
			for (DocumentReference reference : references) {
				reference.accept(metrics);
			}
			setMetrics(metrics);

			List<File> files = new ArrayList<>();
			for (DocumentReference reference : references) {
				if (isCancelled()) {
					return files;
				}
				setMessage(reference.getName());
				File file = remoteService.quickEdit(reference, this);
				if (file != null) {
					files.add(file);
					// The reference is reloaded from the server, so the node is refreshed with the
					// state after the edit and not with the state before it.
					reference = remoteService.getElementByReference(reference, true);
					publish(new ModifyNodeRunnable(reference));
				}
			}
			return files;
		}

		@Override
		protected void succeeded(List<File> result) {
			if (result != null) {
				for (File file : result) {
					try {
						opener.open(file);
					} catch (RuntimeException e) {
						logger.error("Error opening quick checked out file " + file, e);
					}
				}
			}
		}
	}

	protected class CheckinTask extends FileMetricsProgressTask<Void> {
		private RepositoryService.CheckInInfo info;
		private DocumentReference reference;
		private File file;

		public CheckinTask(TreePath path, RepositoryService.CheckInInfo info, File file) {
			this.info = info;
			this.reference = NodeUtils.getDocumentReference(path);
			this.file = file;
		}

		@Override
		protected Void doInBackground() throws Exception {
			setMetrics(FileMetrics.getMetrics(file));
			setMessage(file.getName());
			DataSource source = new FileDataSource(file);
			RepositoryService.ReferenceNode node = remoteService.checkIn(reference, source, info, this);
			if (node != null) {
				node.getEvents(RepositoryExplorer.this)
						.forEach(e -> publish(() -> publishLocalEvent(e)));
			}
			return null;
		}

	}

	protected class CancelCheckoutTask extends FileMetricsProgressTask<Void> {
		private WorkingReference[] references;
		private boolean confirm;

		public CancelCheckoutTask(boolean confirm, WorkingReference... references) {
			this.references = references;
			this.confirm = confirm;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// Null or empty input does nothing.
			if (ArrayUtils.isNotEmpty(references)) {
				for (WorkingReference reference : references) {
					cancelCheckOutInBackground(reference);
				}
			}
			return null;
		}

		public void cancelCheckOutInBackground(WorkingReference reference) throws Exception {
			if (isCancelled()) {
				return;
			}
			if (reference == null) {
				return;
			}
			setMessage(reference.getName());

			if (reference.isCheckedOut() && confirmCancelCheckOut(reference)) {
				RepositoryService.ReferenceNode node = remoteService.cancelCheckOut(reference, this);
				if (node != null) {
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
				}
			}
		}

		protected boolean confirmCancelCheckOut(WorkingReference reference)
				throws InvocationTargetException, InterruptedException {
			// No dialog when confirmation is off, when the server no longer reports a check-out,
			// or when nothing changed locally. Only a changed check-out asks the user.
			if (!confirm) {
				return true;
			}
			RepositoryService.CheckOutInfo info = remoteService.quickCheckInfo(reference);
			if (!info.isCheckedOut()) {
				return true;
			}
			if (!info.isChanged()) {
				return true;
			}

			RunnableWithResult<Boolean> runnable = new RunnableWithResult<Boolean>() {
				@Override
				protected Boolean doRun() {
					return CheckOutSupport.showCancelQuickCheckOutDialog(getRootComponent(), reference);
				}

			};
			fireInput(true);
			// Blocks this background thread until the dialog on the event thread is answered.
			// fireInput brackets the wait. A null answer from the dialog counts as "no", so the
			// check-out stays.
			SwingUtilities.invokeAndWait(runnable);
			fireInput(false);
			return BooleanUtils.isTrue(runnable.getResult());
		}
	}

	protected class CheckoutTask extends FileMetricsProgressTask<File> {
		private File target;
		private FileOpener opener;
		private ElementReference[] references;

		public CheckoutTask(FileOpener opener, File target, ElementReference... references) {
			this.target = target;
			this.opener = opener;
			this.references = references;
		}

		@Override
		protected File doInBackground() throws Exception {
			// For exactly one reference the checked-out file itself is returned, so succeeded
			// opens it. Otherwise the target folder is returned.
			if (ArrayUtils.getLength(references) == 1) {
				return checkOutInBackground(references[0], target);
			}
			for (ElementReference reference : references) {
				checkOutInBackground(reference, target);
			}
			return target;
		}

		public File checkOutInBackground(ElementReference reference, File target) {
			if (isCancelled()) {
				return null;
			}
			if (reference == null) {
				return null;
			}
			setMessage(reference.getName());
			if (reference instanceof DocumentReference) {
				DocumentReference documentReference = (DocumentReference) reference;
				// Private working copies, documents already checked out and documents where
				// check-out is disabled are skipped and give null.
				if (documentReference.isPrivateWorkingCopy()) {
					return null;
				}
				if (documentReference.isCheckedOut()) {
					return null;
				}
				if (!documentReference.isCheckOutEnabled()) {
					return null;
				}
				RepositoryService.ReferenceNode node = remoteService.checkOut(documentReference, target, TargetOption.RENAME_EXISTING, this);
				if (node != null) {
					node.getEvents(RepositoryExplorer.this)
							.forEach(e -> publish(() -> publishLocalEvent(e)));
					return node.getFile();
				}
			} else if (reference instanceof FolderReference) {
				if (target.isFile()) {
					target = target.getParentFile();
				}
				File childTarget = new File(target, reference.getName());
				if (!isWithinDirectory(target, childTarget)) {
					logger.warn("Skipping folder with invalid name " + reference.getName());
					return null;
				}
				childTarget.mkdirs();
				if (childTarget.exists()) {
					PageIterator<ElementReference> result = remoteService.getChildren(reference);
					List<ElementReference> children = PageIteratorSupport.getResult(result, 500,
							remoteService.getRepository());
					for (ElementReference child : children) {
						if (isCancelled()) {
							return null;
						}
						checkOutInBackground(child, childTarget);
					}
				}
				return childTarget;
			}
			return null;
		}

		@Override
		protected void succeeded(File file) {
			if (file != null && confirmOpenFile(file)) {
				try {
					opener.open(file);
				} catch (RuntimeException e) {
					logger.error("Error opening checked out file " + file, e);
				}
			}
		}
	}
}
