package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.ElementReferenceSelectionEvent;
import at.faw.alfresco.ezuno.application.ui.dnd.TreeTableExpandDropHandler;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingHightlighter;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.table.properties.NodePropertyFilterator;
import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.XTreeTableCellEditor;
import at.faw.alfresco.ezuno.common.adapter.BaseFileNameValueAdapter;
import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.filter.TermMatcher;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;
import at.faw.swing.XSearchField;
import at.faw.swing.XTreeTable;
import at.faw.swing.XTreeTableSorter;
import at.faw.swing.model.Cell;
import at.faw.swing.model.Feature;
import at.faw.swing.model.Value;

import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.Matchers;

import com.google.common.base.Splitter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.stream.Stream;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.table.TableColumnExt;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

	private RemoteService remoteService;

	private DesktopService desktopService;


	private XTreeTable tree;

	private boolean rootVisible;


	/**
	 * Holds one or more chosen files. The single target is always the first of the targets. A null
	 * or empty array leaves the single target null, and a null file leaves the array null.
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
				target = targets[0];
			}
			this.customTargetName = customTargetName;
		}

		public Target(File target) {
			this(target, null);
		}

		public Target(File target, String customTargetName) {
			this.target = target;
			if (target != null) {
				this.targets = new File[]{target};
			}
			this.customTargetName = customTargetName;
		}

		public File[] getTargets() {
			return this.targets;
		}

		public File getTarget() {
			return this.target;
		}

		public String getCustomTargetName() {
			return customTargetName;
		}

	}

	/**
	 * The flag tells whether an option may be offered in the open-with prompt; openWith asks for
	 * options with this restriction.
	 */
	public enum OpenOption {
		EDIT(false),
		OPENINTERNAL(true),
		OPENLOCAL(true),
		OPENEXTERNAL(false),
		QUICKVIEW(true),
		QUICKEDIT(true),
		QUICKCHECKOUT(true),
		CHECKOUT(true),
		OPENREMOTE(false),
		EDITREMOTE(false),
		PREVIEW(false),
		CANCEL(true);

		private boolean openWithSupported;

		private OpenOption(boolean openWithSupported) {
			this.openWithSupported = openWithSupported;
		}

		public boolean isOpenWithSupported() {
			return this.openWithSupported;
		}
	}

	protected Target chooseOpenSource(boolean selectFiles, boolean selectDirs, boolean multiple, String extension) {
		ResourceMap resourceMap = getResourceMap();
		// Directories and files together give FILES_AND_DIRECTORIES, and directories alone give
		// DIRECTORIES_ONLY. Every other case falls back to FILES_ONLY, even when selectFiles is
		// false.
		int selectionMode = selectDirs ? selectFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY;
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setFileSelectionMode(selectionMode);
		fileChooser.setMultiSelectionEnabled(multiple);
		if (StringUtils.isNotBlank(extension)) {
			// When an extension is given, the extension filter is preselected. The "all files"
			// choice is offered only if uploading a changed MIME type is allowed.
			fileChooser.setAcceptAllFileFilterUsed(isUploadChangedMimeType());
			fileChooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
		}
		String title = selectionMode == JFileChooser.FILES_AND_DIRECTORIES
				? resourceMap.getString("filechooser.open.mixed.title") : selectionMode == JFileChooser.DIRECTORIES_ONLY
				? resourceMap.getString("filechooser.open.folder.title") : resourceMap.getString("filechooser.open.file.title");
		fileChooser.setDialogTitle(title);
		int result = fileChooser.showOpenDialog(getRootComponent());
		if (result == JFileChooser.APPROVE_OPTION) {
			if (multiple) {
				File[] targets = fileChooser.getSelectedFiles();
				if (targets != null) {
					return new Target(targets, null);
				}
			} else {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target);
				}
			}
		}
		// Returned on cancel, error or an empty selection; callers must handle null.
		return null;
	}

	protected Target chooseSaveTarget() {
		return chooseSaveTarget(null);
	}

	/**
	 * A null file name asks for a target folder. Otherwise the name is preselected, and a file
	 * with an extension is limited to that extension with no "all files" choice. Cancel or no
	 * selection returns null.
	 */
	protected Target chooseSaveTarget(String fileName) {
		ResourceMap resourceMap = getResourceMap();
		JFileChooser fileChooser = getFileChooser();
		if (fileName == null) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = JFileChooser.CANCEL_OPTION;
			String title = resourceMap.getString("filechooser.save.folder.title");
			fileChooser.setDialogTitle(title);
			// On macOS a folder is picked through the open dialog; on other platforms it is picked
			// through the save dialog.
			if (Platform.isMacOSX() == true) {
				result = fileChooser.showOpenDialog(getRootComponent());
			} else {
				result = fileChooser.showSaveDialog(getRootComponent());
			}
			if (result == JFileChooser.APPROVE_OPTION) {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target, null);
				}
			}
		} else {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setSelectedFile(new File(fileName));
			String ext = FilenameUtils.getExtension(fileName);
			if (StringUtils.isNotBlank(ext)) {
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileFilter(new FileNameExtensionFilter("*." + ext, ext));
			}
			String title = resourceMap.getString("filechooser.save.file.title");
			fileChooser.setDialogTitle(title);
			int result = fileChooser.showSaveDialog(getRootComponent());
			if (result == JFileChooser.APPROVE_OPTION) {
				File target = fileChooser.getSelectedFile();
				if (target != null) {
					return new Target(target, null);
				}
			}
		}
		return null;
	}

	protected String getToolTipText(Cell cell) {
		// Tooltips are given only for the hierarchical column, and only when the row has a path
		// and that path carries a reference.
		if (cell != null && tree.isHierarchical(cell.getColumn()) == true) {
			TreePath path = tree.getPathForRow(cell.getRow());
			if (path == null) {
				return null;
			}
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null) {
				return null;
			}
			return getTooltipText(reference);
		}
		return null;
	}

	protected String getTooltipText(ElementReference reference) {
		return getLabelProvider().getLabel(reference, ConfigurableLabelProvider.LabelType.TOOLTIP);
	}

	protected void filter(String text) {
		getTreeModel().setRowFilter(Filter.create(createMatcher(text)));
	}

	protected Matcher<?> createMatcher(String text) {
		text = StringUtils.trimToNull(text);
		// Blank or whitespace-only input yields a null matcher, which is what the row filter is
		// built from when the field is cleared.
		if (text == null) {
			return null;
		}
		// Terms are tested only against properties whose column exists and is currently visible,
		// so hiding a column also stops it from matching.
		NodePropertyFilterator filterator = new NodePropertyFilterator(getTreeModel(), p -> {
			TableColumnExt column = getTree().getColumnExt(p.getPropertyName());
			return column != null && column.isVisible();
		});
		// The filter text is split on " OR ", upper case with a space on each side. For example,
		// "invoice OR contract" gives two terms, and a row matches if either term matches. Blank
		// parts are dropped and each term is trimmed.
		Stream<String> parts = Splitter.on(" OR ").omitEmptyStrings().trimResults().splitToStream(text);
		Matcher[] matchers = parts.map(t -> new TermMatcher<>(t, filterator)).toArray(Matcher[]::new);
		return Matchers.or(matchers);
	}

	@Override
	protected JComponent createControl() {
		ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new BorderLayout());
		if (isFilteringEnabled() == true) {
			XSearchField filterField = factory.createFilterField(resourceMap.getString("filter.prompt.text"), resourceMap.getString("filter.prompt.description"));
			filterField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					filter(e.getActionCommand());
				}
			});
			control.add(filterField, BorderLayout.NORTH);
		}
		RepositoryTreeModel model = new RepositoryTreeModel(new RepositoryTreeNode(), resourceMap);
		tree = factory.createTreeTable(model);
		tree.setPathEditableFeature(new Feature<Cell>() {
			@Override
			public boolean isEnabled(Cell cell) {
				if (cell.isEditable() == false) {
					return false;
				}
				TreePath path = tree.getPathForRow(cell.getRow());
				ElementReference reference = NodeUtils.getReference(path);
				if (reference == null) {
					return false;
				}
				if (reference.isUpdatable() == false) {
					return false;
				}
				if (reference instanceof DocumentReference) {
					DocumentReference documentReference = (DocumentReference) reference;
					if (documentReference.isCheckedOut()) {
						return false;
					}
				}
				return true;
			}
		});
		tree.setToolTipValue(new Value<Cell, String>() {
			@Override
			public String getValue(Cell cell) {
				return getToolTipText(cell);
			}
		});
		TreeCellRenderer cellRenderer = createTreeCellRenderer();
		tree.setTreeCellRenderer(cellRenderer);
		TableCellEditor cellEditor = createTreeCellEditor(cellRenderer);
		tree.setTreeCellEditor(cellEditor);
		tree.setRootVisible(rootVisible);
		// Root handles are shown only while the root row is hidden, so top-level nodes stay
		// expandable.
		tree.setShowsRootHandles(!rootVisible);
		tree.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		Dimension minimumSize = new Dimension(200, 100);
		tree.setMinimumSize(minimumSize);
		tree.setRowSorter(new XTreeTableSorter(tree));
		JScrollPane scrollPane = factory.createScrollPane(tree);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocus();
				if (MouseSupport.isOpenTrigger(e) == true) {
					// The path may be null when the press is not over a row.
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					open(path, new FileOpener(desktopService));
				} else {
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Popup handling runs on both press and release because Swing platforms differ on
				// which of the two reports isPopupTrigger.
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger() == true) {
					TreePath[] paths = getSelectionTargetPaths();
					// With at most one row selected, a right-click first moves the selection to
					// the clicked row so the menu acts on it. A larger selection is kept, so the
					// menu applies to all selected rows.
					if (paths.length <= 1) {
						TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						tree.getTreeSelectionModel().setSelectionPath(path);
					}
					JPopupMenu menu = createTreeContextMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.USE_SELECTION);
		tree.setTransferHandler(createTransferHandler());
		tree.setEditable(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Action states are refreshed before anything else, so listeners of the published
				// event see enabled flags that match the new selection. The single-target callback
				// runs only when a single target path exists; the event always carries every
				// selected reference, possibly none.
				ActionSupport.fireActionsChanged(RepositoryExplorer.this);
				TreePath path = getSelectionTargetPath(false);
				if (path != null) {
					pathSelectionChanged(path, true);
				}
				TreePath[] paths = getSelectionTargetPaths();
				ElementReference[] references = NodeUtils.getReferences(paths);
				publishEvent(new ElementReferenceSelectionEvent(RepositoryExplorer.this, references));
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null && tree.isExpanded(path) == false) {
					Object node = path.getLastPathComponent();
					if (node instanceof LazyTreeNode) {
						LazyTreeNode lazyNode = (LazyTreeNode) node;
						if (isOffline() == true) {
							if (lazyNode.isLoaded() == false) {
								throw new ExpandVetoException(event);
							}
						} else if (isRefreshOnExpand() == true) {
							lazyNode.reload(5000L);
						}
					}
				}
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null) {
					Object node = path.getLastPathComponent();
					if (node instanceof LazyTreeNode) {
						LazyTreeNode lazyNode = (LazyTreeNode) node;
						lazyNode.stop();
					}
				}
			}

		});
		// The component's actions are copied into the tree's action map so the key bindings below
		// resolve when the tree has focus. Each bound name must match an action key in that map,
		// or the key does nothing.
		ActionSupport.putAll(getActionMap(), tree.getActionMap());
		InputMap inputMap = tree.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("control C"), "copy");
		inputMap.put(KeyStroke.getKeyStroke("control X"), "cut");
		inputMap.put(KeyStroke.getKeyStroke("control V"), "paste");
		inputMap.put(KeyStroke.getKeyStroke("control P"), "print");
		inputMap.put(KeyStroke.getKeyStroke("control M"), "merge");
		inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "cancelCheckOut");
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open");
		inputMap.put(KeyStroke.getKeyStroke("SPACE"), "preview");
		inputMap.put(KeyStroke.getKeyStroke("control SPACE"), "previewInViewer");
		inputMap.put(KeyStroke.getKeyStroke("F2"), "rename");
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");
		inputMap.put(KeyStroke.getKeyStroke("F5"), "refreshFolder");
		inputMap.put(KeyStroke.getKeyStroke("F6"), "quickCheckOut");
		inputMap.put(KeyStroke.getKeyStroke("F7"), "quickCheckIn");
		inputMap.put(KeyStroke.getKeyStroke("F8"), "checkOut");
		inputMap.put(KeyStroke.getKeyStroke("F9"), "checkIn");
		inputMap.put(KeyStroke.getKeyStroke("F10"), "startWorkflowRemote");
		inputMap.put(KeyStroke.getKeyStroke("F11"), "edit");
		inputMap.put(KeyStroke.getKeyStroke("F12"), "quickEdit");
		inputMap.put(KeyStroke.getKeyStroke("control UP"), "setFolderUpAsRoot");
		inputMap.put(KeyStroke.getKeyStroke("control LEFT"), "resetRoot");
		inputMap.put(KeyStroke.getKeyStroke("control RIGHT"), "setFolderAsRoot");
		tree.addColumnControlAction(getActionMap().get("addColumn"));
		// drag and drop
		new TreeTableExpandDropHandler(tree);
		tree.addHighlighter(new MarkingHightlighter(getMarkingHighlightStrategy(), 0));
		// add tree to panel
		control.add(scrollPane, BorderLayout.CENTER);
		return control;
	}

	public void addLocalTools(JToolBar toolBar) {
		fillLocalToolBar(toolBar);
	}

	protected JComponent createLocalToolBar() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();
		fillLocalToolBar(toolBar);
		JPanel toolBarComponent = factory.createPanel(new BorderLayout());
		Component wrappedToolBar = MoreButton.wrapToolBar(toolBarComponent, toolBar);
		toolBarComponent.add(wrappedToolBar, BorderLayout.CENTER);
		return toolBarComponent;
	}

	protected XTreeTable getTree() {
		return tree;
	}

	protected RepositoryTreeModel getTreeModel() {
		// The cast holds because createControl always installs a RepositoryTreeModel; this must
		// not be called before createControl has run.
		return (RepositoryTreeModel) getTree().getTreeTableModel();
	}

	protected TreeCellRenderer createTreeCellRenderer() {
		return new RepositoryTreeCellRenderer(getLabelProvider());
	}

	protected TableCellEditor createTreeCellEditor(TreeCellRenderer cellRenderer) {
		XTreeTableCellEditor cellEditor = new XTreeTableCellEditor(tree.getTree());
		cellEditor.setAdapter(new BaseFileNameValueAdapter());
		return cellEditor;
	}

	protected boolean isOffline() {
		return remoteService.isOffline();
	}

	protected boolean isOnline() {
		return !isOffline();
	}

	/**
	 * A folder becomes the new root with nothing selected. For any other element, its parent
	 * becomes the root with the element selected, and the parent is looked up remotely when not
	 * given. A null reference, or an element with no parent, changes nothing.
	 */
	public void show(ElementReference reference, FolderReference parentReference) {
		if (reference != null) {
			if (reference instanceof FolderReference) {
				setRoot((FolderReference) reference, null);
			} else {
				if (parentReference == null) {
					parentReference = remoteService.getParent(reference);
				}
				if (parentReference != null) {
					setRoot(parentReference, reference);
				}
			}
		}
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openWithEnabled")
	public void openWith() {
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference != null) {
			RepositoryExplorer.OpenOption option = confirmOpenOption(reference, getAvailableOpenOptions(reference, true));
			open(path, reference, option, new FileOpener(desktopService, true));
		}
	}

	/**
	 * Open-with needs an online connection, exactly one selected document, platform support and no
	 * per-document disable rule.
	 */
	public boolean isOpenWithEnabled() {
		if (isOffline() == true) {
			return false;
		}
		if (isMultiSelection() == true) {
			return false;
		}
		if (FileOpener.isOpenWithEnabled() == false) {
			return false;
		}
		TreePath path = getSelectionTargetPath(false);
		DocumentReference reference = NodeUtils.getDocumentReference(path);
		if (reference == null) {
			return false;
		}
		if (getActionContext().isDisabled("openWith", reference)) {
			return false;
		}
		return true;
	}

	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "openEnabled")
	public void open() {
		TreePath path = getSelectionTargetPath(false);
		open(path, new FileOpener(desktopService));
	}

	/**
	 * Unlike open-with, any single selected element can be opened, folders included.
	 */
	public boolean isOpenEnabled() {
		if (isOffline() == true) {
			return false;
		}
		if (isMultiSelection() == true) {
			return false;
		}
		TreePath path = getSelectionTargetPath(false);
		ElementReference reference = NodeUtils.getReference(path);
		if (reference == null) {
			return false;
		}
		if (getActionContext().isDisabled("open", reference)) {
			return false;
		}
		return true;
	}

}
