package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.components.tag.DocumentTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.ElementTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.ElementTypeTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.FolderTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagControl;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagTreeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.dnd.AbstractReferenceTreeTransferHandler;
import at.faw.alfresco.ezuno.application.ui.dnd.RetargetMode;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingsPainter;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.integration.Drive;
import at.faw.alfresco.ezuno.integration.DriveMapping;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.WorkingReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.sync.SyncState;
import at.faw.application.ResourceMap;
import at.faw.swing.OverlayIcon;
import at.faw.swing.XTreeTable;
import com.google.common.collect.Iterables;
import java.awt.Dimension;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.renderer.StringValue;

public class RepositoryExplorer extends BaseViewComponent implements
		SelectionProvider<ElementReference> {

	private RemoteService remoteService;
	private XTreeTable tree;
	private ElementReferenceLabelProvider labelProvider;
	
	protected TransferHandler createTransferHandler() {
		return new RepositoryTreeTransferHandler(getRemoteService(), getMaxConfirmedFileSize());	
	}
	
	protected class RepositoryTreeTransferHandler extends AbstractReferenceTreeTransferHandler {

		private static final long serialVersionUID = 1L;

		public RepositoryTreeTransferHandler(RemoteService remoteService, long maxFileSize) {
			super(remoteService, maxFileSize);
		}

		@Override
		protected boolean canImport(ElementReference target) {
			return RepositoryExplorer.this.isUploadEnabled(target);
		}

		@Override
		protected TreePath getPath(ElementReference reference) {
			Node<ElementReference> node = NodeUtils.findNode(getRootNode(), reference);
			if (node == null) {
				// If the reference is not in the current tree, this returns a one-element path
				// around a new detached node.
				return new TreePath(new RepositoryTreeNode(reference));
			}
			return node.getTreePath();
		}

		@Override
		protected TreePath getPath(TransferHandler.DropLocation dropLocation) {
			JTable.DropLocation dl = (JTable.DropLocation) dropLocation;
			int row = dl.getRow();
			int column = dl.getColumn();
			column = tree.convertColumnIndexToModel(column);
			TreePath path = getSelectionTargetPath(row, true);
			// The column index is converted to the model index first, so reordering columns does
			// not change this rule. A drop on any column but the first, over a row that is not a
			// folder, targets that row's parent.
			if (column > 0 && !NodeUtils.isFolderReference(path)) {
				return path.getParentPath();
			}
			return path;
		}

		@Override
		protected ElementReference getReference(TreePath path) {
			return NodeUtils.getReference(path);
		}

		@Override
		protected TreePath getSelection(boolean fallbackToRoot) {
			return getSelectionTargetPath(fallbackToRoot);
		}

		@Override
		protected TreePath[] getSelection() {
			return getSelectionTargetPaths();
		}

		@Override
		protected void retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			executeRetarget(mode, targetPath, sourcePaths);
		}

		@Override
		protected void upload(TreePath targetPath, ImportCallback callback, List<File> files) {
			executeUploadFiles(targetPath, callback, files);
		}
	}

	protected class RepositoryTreeCellRenderer extends TagTreeCellRenderer implements StringValue {
		
		private static final long serialVersionUID = 1L;
		
		private transient Icon restrictedIcon;
		private transient OverlayIcon loadingIcon;
		
		public RepositoryTreeCellRenderer(ElementReferenceLabelProvider labelProvider) {
			super(labelProvider);
			
			ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
			this.restrictedIcon = resourceMap.getIcon("common.restricted.icon");
			this.loadingIcon = new OverlayIcon(resourceMap.getImageIcon("common.loading.icon"));
			
			RepositoryExplorer.this.installTreeTags(getControl());
		}

		public Icon getRestrictedIcon() {
			return restrictedIcon;
		}
		
		protected OverlayIcon getLoadingIcon() {
			return loadingIcon;
		}

		protected boolean isFolderDisabled(RepositoryTreeNode node) {
			if (isOffline()) {
				// When offline, a folder whose children were never loaded is shown disabled.
				// Loaded folders and leaves stay enabled.
				if (!node.isLeaf() && !node.isLoaded()) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		protected void overlay(JLabel label, OverlayIcon icon, JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			RepositoryTreeNode node = (RepositoryTreeNode) value;
			Object userObject = node.getUserObject();
			if (userObject instanceof ElementReference) {
				boolean restricted = ((ElementReference) userObject).isRestricted();
				if (restricted) {
					icon.setSouthWestOverlay(getRestrictedIcon());
				}
			}
			
			if (isFolderDisabled(node)) {
				label.setEnabled(false);
				// The current icon, with its overlays, is used as the disabled icon. Without this,
				// Swing would derive its own grayed version from the icon.
				label.setDisabledIcon(label.getIcon());
			} else {
				label.setEnabled(true);
			}
			
			// This runs after the enabled state is set and replaces the icon for any non-leaf node
			// that is still loading. The restricted overlay is therefore not shown while loading.
			if (node.isLoading() && !node.isLeaf()) {
				label.setIcon(loadingIcon);
			}
		}

		@Override
		public String getString(Object value) {
			ElementReference reference = getElementReference(value);
			// The string form of a cell is the same label the provider renders.
			return super.getLabelProvider().getLabel(reference);
		}
	}

	// -------------------------------------------------------------------------
	
	protected void installTreeTags(TagControl control) {
		final ResourceMap resourceMap = getResourceMap();
		control.installTagLabel("",
				Theme.isDark() ? Colors.GRAY : Colors.LIGHTER_GRAY, Colors.WHITE,
				new DocumentTagLabelRenderer() {
					@Override
					protected boolean renderDocumentReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							DocumentReference reference, boolean selected,
							boolean focused) {
						String version = reference.getVersion();
						label.setText(version);
						return StringUtils.isNotBlank(version);
					}
				});
		control.installTagLabel("",
				Theme.isDark() ? Colors.GRAY : Colors.LIGHTER_GRAY, Colors.WHITE,
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						if (!reference.isVirtual()) {
							BigInteger fileCount = (BigInteger) reference.getProperty("faw:fileCount"); //$NON-NLS-1$
							BigInteger folderCount = (BigInteger) reference.getProperty("faw:folderCount"); //$NON-NLS-1$
							if (fileCount != null) {
								// The tag reads files/folders; for example, 12 files and 3 folders
								// show "12/3". Virtual references and references without a file
								// count get no tag.
								label.setText(fileCount + "/" + folderCount); //$NON-NLS-1$
								return true;
							}
						}
						return false;
					}
				});
		control.installTagLabel("Q",
				Colors.GREEN, Colors.WHITE,
				new ElementTypeTagLabelRenderer<WorkingReference>(WorkingReference.class) {
					@Override
					protected boolean renderReferenceVisible(
							JComponent taggable, JXLabel label,
									ElementReference parentReference,
									WorkingReference reference,
									boolean selected, boolean focused) {
						// "Q" needs both the local checked-out flag and the remote quick check to
						// agree. If the quick check says no, a lock still yields "X".
						if (reference.isCheckedOut() && RepositoryExplorer.this.getRemoteService().quickCheckInfo(reference).isCheckedOut()) {
							label.setText("Q"); //$NON-NLS-1$
							return true;
						} else if (reference.isLocked()) {
							label.setText("X"); //$NON-NLS-1$
							return true;
						}
						return false;
					}
		});
		control.installTagLabel("Q",
				Colors.TRUE_BLUE, Colors.WHITE,
				new DocumentTagLabelRenderer() {
					@Override
					protected boolean renderDocumentReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							DocumentReference reference, boolean selected,
							boolean focused) {
						SyncState state = RepositoryExplorer.this.getRemoteService().isQuickEditing(reference);
						// Only the CHANGED state shows the tag. Every other SyncState hides it.
						return state == SyncState.CHANGED;
					}
				});
		control.installTagLabel("",
				Colors.HARVEST_GOLD, Colors.WHITE,
				new ElementTypeTagLabelRenderer<WorkingReference>(WorkingReference.class) {
					@Override
					protected boolean renderReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							WorkingReference reference, boolean selected,
							boolean focused) {
						if (reference.isCheckedOut()) {
							// A blank or whitespace-only name is shown as "?", so the tag is never
							// empty. Checked-out takes precedence over a lock.
							String checkedOutBy = StringUtils.trimToNull(reference.getCheckedOutBy());
							label.setText(checkedOutBy == null? "?" : checkedOutBy); //$NON-NLS-1$
							return true;
						} else if (reference.hasLock()) {
							String lockOwner = StringUtils.trimToNull(reference.getLockOwner());
							label.setText(lockOwner == null? "?" : lockOwner); //$NON-NLS-1$
							return true;
						}
						return false;
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.secondaryReference.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						if (reference.isLink()) {
							return true;
						} else if (parentReference instanceof FolderReference) {
							// This runs only for non-links. The indicator shows only when the
							// parent is definitely not the primary parent; any other Condition
							// hides it.
							return reference.isPrimaryParent((FolderReference) parentReference) == Condition.FALSE;
						} else {
							return false;
						}
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.favorite.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						return reference.isFavorite() || reference.isCommonFavorite();
					}
		});
		control.installTagLabel("",
				resourceMap.getIcon("indicator.workflow.icon"), //$NON-NLS-1$
				new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						return reference.hasAspect("P:app:simpleworkflow");
					}
		});
		control.installTagLabel("",
				Colors.ROYAL_BLUE, Colors.WHITE,
				new FolderTagLabelRenderer() {
					@Override
					protected boolean renderFolderReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							FolderReference reference, boolean selected,
							boolean focused) {
						// The tag shows the drive name mapped to this folder's path. It is hidden
						// when no drive exists, the drive is unavailable, the folder has no path,
						// or the path has no mapping.
						Drive drive = RepositoryExplorer.this.getDriveRegistry().getDrive();
						if (drive != null && drive.isAvailable()) {
							ObjectPath path = reference.getPath();
							if (path != null) {
								DriveMapping mapping = drive.getMapping();
								String name = mapping.get(path);
								if (name != null) {
									label.setText(name);
									return true;
								}
							}
						}
						return false;
					}
		});
		
		// One painter is shared by every row, so its primary marking and marking list are reset on
		// each render. Each marking takes 12 px; three markings give a 36x16 label.
		final MarkingsPainter markingsPainter = new MarkingsPainter(12);
		control.installTagLabel(new ElementTagLabelRenderer() {
					@Override
					protected boolean renderElementReferenceVisible(
							JComponent taggable, JXLabel label,
							ElementReference parentReference,
							ElementReference reference, boolean selected,
							boolean focused) {
						List<Marking> markings = reference.getMarkings();
						if (markings != null && !markings.isEmpty()) {
							markingsPainter.setPrimary(reference.getMarking());
							markingsPainter.setMarkings(markings);
							label.setBackgroundPainter(markingsPainter);
							label.setPreferredSize(new Dimension(markings.size() * 12, 16));
							return true;
						}
						return false;
					}
		});
		
	}
	
	protected void installTableTags(TagControl control) {
	}
	
	// -------------------------------------------------------------------------
	// node runnables

	protected class RemoveNodeRunnable implements Runnable {
		protected ElementReference reference;
		
		public RemoveNodeRunnable(TreePath path) {
			this(NodeUtils.getNode(path));
		}
		
		public RemoveNodeRunnable(Node<?> node) {
			this(NodeUtils.getReference(node));
		}
		
		public RemoveNodeRunnable(ElementReference reference) {
			this.reference = reference;
		}
		
		@Override
		public void run() {
			// Removal is published as a REMOVE event rather than changing the tree model directly
			// here.
			publishLocalEvent(new ElementReferenceEvent(RepositoryExplorer.this, ElementReferenceEvent.ElementReferenceEventType.REMOVE, reference));
		}
	}
	
	// -------------------------------------------------------------------------
	// tasks

	protected class DeleteTask extends FileMetricsProgressTask<Set<String>> {
		private TreePath[] paths;
		
		public DeleteTask(TreePath... paths) {
			// The paths are reduced with getCommonAncestors once, at construction. Later changes
			// to the selection do not affect this task.
			this.paths = TreeUtil.getCommonAncestors(paths);
		}
		
		@Override
		protected Set<String> doInBackground() throws Exception {
			Set<String> overallFailed = new HashSet<String>();
			for (TreePath path : paths) {
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					setMessage(reference.getName());
					// Failed entries from each delete are collected into one set. A null result
					// counts as no failures.
					List<String> failed = RepositoryExplorer.this.remoteService.delete(reference);
					if (failed != null) {
						overallFailed.addAll(failed);
					}
					// The node is removed from the tree even when the delete reported failures.
					// Those failures only appear in the warning dialog.
					publish(new RemoveNodeRunnable(path));
				}
			}
			return overallFailed;
		}
		
		@Override
		protected void succeeded(Set<String> result) {
			// The warning appears only when at least one failure was collected, and it does not
			// list the failed entries.
			if (CollectionUtils.isNotEmpty(result)) {
				ResourceMap resourceMap = RepositoryExplorer.this.getResourceMap();
				String title = resourceMap.getString("partialDeleteDialog.title");
				String message = resourceMap.getString("partialDeleteDialog.message");
				JOptionPane.showMessageDialog(RepositoryExplorer.this.getRootComponent(), message, title, JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	protected class RetargetTask extends FileMetricsProgressTask<Object> {
		private RetargetMode mode;
		private TreePath targetPath;
		private TreePath[] sourcePaths;

		public RetargetTask(RetargetMode mode, TreePath targetPath, TreePath[] sourcePaths) {
			this.mode = mode;
			this.targetPath = targetPath;
			this.sourcePaths = sourcePaths;
		}

		@Override
		protected Object doInBackground() throws Exception {
			retarget(mode, targetPath, sourcePaths);
			return null;
		}

		protected void retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			// Source paths are reduced before moving or copying. Nothing happens unless the target
			// node holds a FolderReference.
			sourcePaths = TreeUtil.getCommonAncestors(sourcePaths);
			RepositoryTreeNode targetNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			ElementReference targetReference = targetNode.getData();
			if (targetReference instanceof FolderReference) {
				FolderReference targetFolder = (FolderReference) targetReference;
				
				for (TreePath sourcePath : sourcePaths) {
					// Runnables published for earlier sources may have replaced node instances, so
					// each path is resolved again against the current tree.
					sourcePath = findPath(sourcePath);
					// This skips a source when the target is the source itself or lies below it,
					// which would otherwise mean moving a folder into its own subtree.
					if (sourcePath != null && !sourcePath.isDescendant(targetPath)) {
						// Cancellation is checked per source. Sources already processed stay
						// copied or moved.
						if (isCancelled()) {
							return;
						}
						
						FolderReference sourceFolder = NodeUtils.getFolderReference(sourcePath.getParentPath());
						Node<?> sourceNode = NodeUtils.getNode(sourcePath);
						ElementReference sourceReference = NodeUtils.getReference(sourceNode);
						// A source with the same id part as the target folder is skipped.
						if (!targetFolder.getIdentity().isEqualIdPart(sourceReference.getIdentity())) {
							setMessage(sourceReference.getName());
							List<ElementReference> results;
							if (mode == RetargetMode.COPY) {
								results = RepositoryExplorer.this.remoteService.copyReference(targetFolder, this, sourceReference);
								for (ElementReference result : results) {
									publish(new AddNodeRunnable(targetNode, result));
								}
							} else {
								// Only an explicit FALSE takes the add/remove branch. TRUE and any
								// other Condition use a plain move.
								Condition primary = sourceReference.isPrimaryParent(sourceFolder);
								results = new ArrayList<ElementReference>();
								if (primary == Condition.FALSE) {
									// source folder is a secondary parent:
									// add reference to target and remove from source
									results.addAll(RepositoryExplorer.this.remoteService.addReference(targetFolder, sourceReference));
									// At the root there is no source folder, so the reference is
									// only added to the target.
									if (sourceFolder != null) {
										RepositoryExplorer.this.remoteService.removeReference(sourceFolder, sourceReference);
									}
								} else {
									results.addAll(RepositoryExplorer.this.remoteService.moveReference(targetFolder, sourceReference));
								}
										
								// The tree is updated only when the server returned results. An
								// empty result leaves the source node in place.
								if (!results.isEmpty()) {
									publish(new RemoveNodeRunnable(sourceNode));
									for (ElementReference result : results) {
										publish(new AddNodeRunnable(targetNode, result));
									}
								}
							}
						}
					}
				}
			}
		}
		
		protected TreePath findPath(TreePath path) {
			// A visible path is used as is. Otherwise the node is looked up by its reference, and
			// the original path is kept if no node is found.
			if (getTree().isVisible(path)) {
				return path;
			} else {
				// source path might be replaced with updated node instances and
				// must be adjusted
				ElementReference reference = NodeUtils.getReference(path);
				if (reference != null) {
					Node<ElementReference> node = NodeUtils.findNode(getRootNode(), reference);
					if (node != null) {
						return node.getTreePath();
					}
				}
				return path;
			}
		}
	}

	protected class CreateFromTemplateTask extends FileMetricsProgressTask<ElementReference> {
		private RepositoryTreeNode targetNode;
		private ElementReference template;
		private boolean editOnSuccess;
		
		public CreateFromTemplateTask(TreePath targetPath, ElementReference template) {
			// The target node is fixed when the task is created, not when it runs.
			this.targetNode = NodeUtils.getNode(targetPath, RepositoryTreeNode.class);
			this.template = template;
		}
		
		public void setEditOnSuccess(boolean editOnSuccess) {
			this.editOnSuccess = editOnSuccess;
		}
		
		public boolean isEditOnSuccess() {
			return editOnSuccess;
		}

		@Override
		protected ElementReference doInBackground() throws Exception {
			FolderReference targetFolder = NodeUtils.getFolderReference(targetNode);
			List<ElementReference> results = RepositoryExplorer.this.remoteService.copyReference(targetFolder, this, template); 
			for (final ElementReference result : results) {
				publish(new AddNodeRunnable(targetNode, result));
			}
			// Only the first copied element is returned; empty results give null, and then no name
			// edit starts.
			return Iterables.getFirst(results, null);
		}
		
		@Override
		protected void succeeded(final ElementReference result) {
			if (result != null && isEditOnSuccess()) {
				// The new node is searched under the target node only. If it is not found, no edit
				// starts.
				Node<ElementReference> node = NodeUtils.findNode(targetNode, result);
				if (node != null) {
					editNameAtPath(node.getTreePath());
				}
			}
			super.succeeded(result);
		}
	}
}
