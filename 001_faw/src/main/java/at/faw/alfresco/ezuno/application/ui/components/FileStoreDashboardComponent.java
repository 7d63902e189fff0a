/*
 * Shows the entries of a watched file store as a list in a dashboard panel, with open, open-with,
 * delete and refresh actions. createContent builds the list over a FileListModel and binds mouse
 * clicks and the Enter and Delete keys to the actions. Every selection change fires an
 * actions-changed event, so the enabled-property getters are checked again. refresh reloads the
 * model from the store, sorted by title, but only once the control exists; before that the
 * selection helpers return empty results. The cell renderer resolves each entry's file through the
 * store, marks it deleted or modified, and queues the removal of entries whose file is gone.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.common.store.FileEntry;
import at.faw.alfresco.ezuno.common.store.WatchingFileStore;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.FileView;
import at.faw.application.ResourceMap;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XList;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStoreDashboardComponent extends AbstractDashboardComponent {
	private static final Logger logger = LoggerFactory.getLogger(FileStoreDashboardComponent.class);

	/**
	 * Supplies both the listed entries and the File that each entry key maps to; a null File means
	 * the store no longer has that entry's file.
	 */
	private WatchingFileStore fileStore;

	/**
	 * Null until createContent runs, which is why the selection helpers check it before use.
	 */
	private XList list;

	/**
	 * Like visibleRowCount, this is applied to the list only inside createContent, so a setter
	 * call after the content exists does not change the list.
	 */
	private int layoutOrientation = JList.VERTICAL;

	private int visibleRowCount = 8;

	private DesktopService desktopService;

	@Required
	public void setDesktopService(DesktopService desktopService) {
		this.desktopService = desktopService;
	}

	protected DesktopService getDesktopService() {
		return desktopService;
	}

	public void setLayoutOrientation(int layoutOrientation) {
		this.layoutOrientation = layoutOrientation;
	}

	public void setVisibleRowCount(int visibleRowCount) {
		this.visibleRowCount = visibleRowCount;
	}

	@Required
	public void setFileStore(WatchingFileStore fileStore) {
		this.fileStore = fileStore;
	}

	protected WatchingFileStore getFileStore() {
		return fileStore;
	}

	@Override
	protected JComponent createContent() {
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();
		FileView fileView = getApplication().getFileView();
		FileListModel model = new FileListModel();
		this.list = factory.createList(model);
		this.list.setLayoutOrientation(layoutOrientation);
		this.list.setVisibleRowCount(visibleRowCount);

		this.list.setCellRenderer(new FileListCellRenderer(resourceMap, fileView));
		// A press that MouseSupport classifies as an open gesture runs open(). Other presses and
		// all releases are checked for the popup trigger, because platforms differ on which of the
		// two events reports it.
		this.list.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				if (MouseSupport.isOpenTrigger(e)) {
					FileStoreDashboardComponent.this.open();
				} else {
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					// With zero or one selected row, the right-clicked row becomes the selection
					// so the menu acts on it. A multi-selection is kept so that delete still
					// applies to every selected row; locationToIndex gives -1 on an empty list.
					if (FileStoreDashboardComponent.this.list.getSelectedIndices().length <= 1) {
						int index = FileStoreDashboardComponent.this.list.locationToIndex(e.getPoint());
						if (index > -1) {
							FileStoreDashboardComponent.this.list.setSelectedIndex(index);
						}
					}
					JPopupMenu menu = createContextMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

		});
		this.list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// The enabled state of every action depends on the selection, so each change has
				// to trigger a re-check.
				ActionSupport.fireActionsChanged(FileStoreDashboardComponent.this);
			}

		});

		ActionMap actionMap = getActionMap();
		// Copies this component's actions into the list's own action map, so the "open" and
		// "delete" keys bound below resolve while the list has focus.
		ActionSupport.putAll(actionMap, this.list.getActionMap());
		InputMap inputMap = this.list.getInputMap();
		addActionKeyStrokes(inputMap);
		JScrollPane panel = factory.createScrollPane(this.list);
		panel.setBorder(null);
		return panel;
	}

	/**
	 * The bound strings must match the action names in the action map, or the keys do nothing.
	 */
	protected void addActionKeyStrokes(InputMap inputMap) {
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
	}

	@Action(enabledProperty = "openEnabled")
	public void open() {
		FileEntry entry = getSelectedEntry();
		if (entry != null) {
			File file = fileStore.getFile(entry.getKey());
			if (file != null) {
				try {
					desktopService.openFile(file);
				} catch (RuntimeException e) {
					logger.error("Error opening file " + file, e);
				}
			}
		}
	}

	/**
	 * Requires exactly one selected row whose file the store still resolves and which still exists
	 * on disk.
	 */
	public boolean isOpenEnabled() {
		if (!isSingleSelection()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		File file = fileStore.getFile(entry.getKey());
		return file != null && file.exists();
	}

	@Action(enabledProperty = "openWithEnabled")
	public void openWith() {
		FileEntry entry = getSelectedEntry();
		if (entry != null) {
			File file = fileStore.getFile(entry.getKey());
			if (file != null) {
				try {
					desktopService.openFileWith(file);
				} catch (RuntimeException e) {
					logger.error("Error opening file " + file, e);
				}
			}
		}
	}

	/**
	 * Same conditions as isOpenEnabled, plus the global switch in FileOpener.
	 */
	public boolean isOpenWithEnabled() {
		if (!isSingleSelection()) {
			return false;
		}
		if (!FileOpener.isOpenWithEnabled()) {
			return false;
		}
		FileEntry entry = getSelectedEntry();
		if (entry == null) {
			return false;
		}
		File file = fileStore.getFile(entry.getKey());
		return file != null && file.exists();
	}

	@Action(enabledProperty = "deleteEnabled")
	public void delete() {
		FileEntry[] entries = getSelectedEntries();
		if (ArrayUtils.isNotEmpty(entries)) {
			if (confirmDelete()) {
				for (FileEntry entry : entries) {
					fileStore.removeFile(entry.getKey());
					getModel().remove(entry);
				}
			}
		}
	}

	/**
	 * One missing file among the selected entries disables the action. With an empty selection the
	 * loop never runs and this returns true, while delete() then does nothing.
	 */
	public boolean isDeleteEnabled() {
		FileEntry[] entries = getSelectedEntries();
		for (FileEntry entry : entries) {
			File file = fileStore.getFile(entry.getKey());
			if (file == null || !file.exists()) {
				return false;
			}
		}
		return true;
	}

	protected boolean confirmDelete() {
		ResourceMap resourceMap = getResourceMap();
		String title = resourceMap.getString("confirmFileDeleteDialog.title");
		String message = resourceMap.getString("confirmFileDeleteDialog.message");
		// Closing the dialog returns CLOSED_OPTION, which counts as not confirmed, just like
		// Cancel.
		int result = JOptionPane.showConfirmDialog(getRootComponent(), message, title,
				javax.swing.JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Valid only after createContent, because that is where the list and its FileListModel are
	 * created.
	 */
	protected FileListModel getModel() {
		return (FileListModel) this.list.getModel();
	}

	protected boolean isSingleSelection() {
		return this.list == null ? false : this.list.getSelectedIndices().length == 1;
	}

	protected FileEntry getSelectedEntry() {
		return this.list == null ? null : (FileEntry) this.list.getSelectedValue();
	}

	/**
	 * Collects entries in ascending index order and skips indices for which the model returns
	 * null.
	 */
	protected FileEntry[] getSelectedEntries() {
		if (this.list == null) {
			return new FileEntry[0];
		}
		int[] selectedIndexes = this.list.getSelectedIndices();
		List<FileEntry> selectedValues = new ArrayList<FileEntry>();
		for (int i = 0; i < selectedIndexes.length; i++) {
			FileEntry entry = (FileEntry) this.list.getElementAt(selectedIndexes[i]);
			if (entry != null) {
				selectedValues.add(entry);
			}
		}
		return selectedValues.toArray(new FileEntry[selectedValues.size()]);
	}

	protected JPopupMenu createContextMenu() {
		// Menu items come from the component's action map, so they share their enabled state with
		// the keys and the toolbar.
		JPopupMenu menu = new XDynamicPopupMenu() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void load() {
				ActionMap actionMap = FileStoreDashboardComponent.this.getActionMap();
				add(actionMap.get("open"));
				addSeparator();
				add(actionMap.get("delete"));
			}
		};
		return menu;
	}

	@Override
	protected JToolBar createHeaderToolBar() {
		// Adds the refresh and delete actions after whatever the superclass toolbar already holds.
		JToolBar toolBar = super.createHeaderToolBar();
		ActionMap actionMap = getActionMap();
		toolBar.add(actionMap.get("refresh"));
		toolBar.add(actionMap.get("delete"));
		return toolBar;
	}

	@Override
	@Action(enabledProperty = "refreshEnabled")
	public void refresh() {
		// Before the control exists there is no list or model, so only super.refresh runs. The
		// store's entries are copied into a new list so that sorting never touches the store's
		// collection. The selection is cleared because its indices refer to the old list.
		if (isControlCreated()) {
			FileListModel model = getModel();
			List<FileEntry> entries = new ArrayList<FileEntry>(fileStore.getFileEntries());
			Collections.sort(entries, FileEntry.TITLE_COMPARATOR);
			model.setEntries(entries);
			this.list.clearSelection();
		}
		super.refresh();
	}

	public boolean isRefreshEnabled() {
		return true;
	}

	/**
	 * Holds its list by reference: setEntries replaces the whole list, and remove edits it in
	 * place.
	 */
	protected static class FileListModel extends AbstractListModel<FileEntry> {
		private static final long serialVersionUID = 1L;

		private List<FileEntry> entries = new ArrayList<FileEntry>();

		public FileListModel() {
			super();
		}

		public void setEntries(List<FileEntry> entries) {
			this.entries = entries;
			fireContentsChanged(this, 0, entries.size());
		}

		@Override
		public int getSize() {
			return this.entries.size();
		}

		public void remove(FileEntry entry) {
			int index = this.entries.indexOf(entry);
			if (index != -1) {
				this.entries.remove(index);
				fireIntervalRemoved(this, index, index);
			}
		}

		@Override
		public FileEntry getElementAt(int index) {
			// Out-of-range indices yield null instead of throwing; getSelectedEntries relies on
			// this.
			return index >= 0 && index < getSize() ? this.entries.get(index) : null;
		}
	}

	protected class FileListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		private Icon elementIcon;
		private Icon folderIcon;
		private Icon deletedIcon;
		private Border border;
		private String fileLabelHtml;
		private FileView fileView;

		public FileListCellRenderer(ResourceMap resourceMap, FileView fileView) {
			this.fileView = fileView;
			fileLabelHtml = resourceMap.getString("file.label.html");
			// Empty border of 5 at the top, left and right and 2 at the bottom; the text sits to
			// the right of the icon, aligned to its top.
			border = BorderFactory.createEmptyBorder(5, 5, 2, 5);
			setHorizontalTextPosition(SwingConstants.RIGHT);
			setVerticalTextPosition(SwingConstants.TOP);
			deletedIcon = resourceMap.getIcon("file.deleted.icon");
			UIDefaults defaults = UIManager.getDefaults();
			folderIcon = defaults.getIcon("Tree.closedIcon");
			elementIcon = defaults.getIcon("Tree.leafIcon");
		}

		protected Icon getElementIcon(String name) {
			Icon icon = fileView.getFileIcon(name);
			return icon == null ? elementIcon : icon;
		}

		protected Icon getFolderIcon(String name) {
			return folderIcon;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Formats file.label.html with {0} = deleted flag (1/0), {1} = modified flag, {2} =
			// title, {3} = display size and {4} = date. For example, an entry created at time 1000
			// whose file was last modified at 2000 gets modified=1 and the file's date. A missing
			// file gets deleted=1, a size of 0 and the entry's creation time.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			final FileEntry entry = (FileEntry) value;
			File file = fileStore.getFile(entry.getKey());
			boolean deleted = file == null;
			boolean modified = file != null && entry.getCreationTime() < file.lastModified();
			String name = entry.getTitle();
			String text = MessageFormat.format(fileLabelHtml, deleted ? 1 : 0, modified ? 1 : 0, name,
					file == null ? 0 : FileUtils.byteCountToDisplaySize(file.length()),
					file == null ? new Date(entry.getCreationTime()) : new Date(file.lastModified()));
			setText(text);
			Icon icon = null;
			if (deleted) {
				icon = deletedIcon;
			} else if (file.isDirectory()) {
				icon = getFolderIcon(name);
			} else {
				icon = getElementIcon(name);
			}
			setIcon(icon);
			setBorder(border);
			// Removing the entry fires model events, which must not happen while the list is still
			// rendering, so the removal is queued on the event thread to run after this call
			// returns.
			if (deleted) {
				// execute outside this method
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						getModel().remove(entry);
					}
				});
			}
			return this;
		}
	}

}
