/*
 * Shows a review inbox: a list of repository elements that a query marks as reviewable for one
 * person or that person's groups, with a detail form beside it and an optional document viewer
 * that can take the list's slot. createControl builds the list, header and content area. refresh
 * resolves the inbox owner in a background task, defaulting to the current user, loads matches
 * through getReviewable, then replaces the list model and shows tray messages through notify.
 * Opening an element goes through edit, which reloads it, fetches its forms and installs an
 * InboxDetailPage, and openedReference tracks which element that is. Application events trigger
 * full refreshes, while RepositoryNodeEventTask updates the list one element at a time and may
 * open or close the detail page.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.events.RefreshEvent;
import at.faw.alfresco.ezuno.application.events.RepositoryNodeEvent;
import at.faw.alfresco.ezuno.application.license.LicenseInfo;
import at.faw.alfresco.ezuno.application.license.LicenseService;
import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.components.ContentArea;
import at.faw.alfresco.ezuno.application.ui.components.DashboardLayouts;
import at.faw.alfresco.ezuno.application.ui.components.FeatureBlocker;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerListenerAdapter;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.RepositoryViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.SelectionAware;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.PersonSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.dnd.DataFlavors;
import at.faw.alfresco.ezuno.application.ui.dnd.ObjectTransferable;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.ElementReferenceListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.list.ElementReferenceListModel;
import at.faw.alfresco.ezuno.application.ui.list.ReviewableListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.filter.ReverseFilter;
import at.faw.alfresco.ezuno.common.support.LogLevel;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceFilter;
import at.faw.alfresco.ezuno.model.remote.FormReference;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.PersonGroup;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.service.FormService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Application;
import at.faw.application.ApplicationActionMap;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.Task.BlockingScope;
import at.faw.application.support.ApplicationType;
import at.faw.application.support.Platform;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XList;
import at.faw.swing.XWindowBlocker;
import at.faw.swing.model.Row;
import at.faw.swing.model.Value;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class InboxPage extends AbstractPage {

	private static final Logger logger = LoggerFactory.getLogger(InboxPage.class);
	public static final String PAGE_ID = "inboxPage";
	public static final String FORM_ID = "inboxForm";

	private FormService formService;
	private RemoteService remoteService;
	private ContentArea area;
	private DetailPage detailPage;
	/**
	 * Component currently held in the content area's master slot: either container (header plus
	 * list) or viewerContainer, swapped only through setMasterPage.
	 */
	private JComponent masterPage;
	private JComponent container;
	private JComponent viewerContainer;
	private XList list;
	private RepositoryViewer viewer;
	/**
	 * viewerAllowed decides whether the viewer can ever replace the list and whether the toolbar
	 * gets its toggle; viewerEnabled is the user's choice and only counts when viewerAllowed is
	 * also true.
	 */
	private boolean viewerAllowed;
	private boolean viewerEnabled;
	/**
	 * Element whose detail page is open; null means nothing is being edited, which isEditing,
	 * isOpenedReference and the event task rely on.
	 */
	private ElementReference openedReference;
	/**
	 * When true, an element that newly enters the inbox through a repository event is opened at
	 * once (see RepositoryNodeEventTask.succeeded).
	 */
	private boolean autoOpen;
	private ElementReferenceLabelProvider labelProvider;
	private JLabel headerLabel;
	/**
	 * Person whose inbox is listed; null until the first successful refresh stores the current
	 * user or impersonate picks someone. Delegation and event matching do nothing while it is
	 * null.
	 */
	private Person inboxOwner;

	private Settings settings;
	private LicenseService licenseService;

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	protected Settings getSettings() {
		return settings;
	}

	@Required
	public void setLabelProvider(ElementReferenceLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public ElementReferenceLabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	public void setViewerEnabled(boolean viewerEnabled) {
		this.viewerEnabled = viewerEnabled;
	}

	/**
	 * Both flags must hold: with viewerAllowed false and viewerEnabled true this returns false, so
	 * showDetailPage never opens the viewer and the bound toggle shows unselected.
	 */
	public boolean isViewerEnabled() {
		return isViewerAllowed() && viewerEnabled;
	}

	public void setViewerAllowed(boolean viewerAllowed) {
		this.viewerAllowed = viewerAllowed;
	}

	public boolean isViewerAllowed() {
		return viewerAllowed;
	}

	@Required
	public void setFormService(FormService formService) {
		this.formService = formService;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	@Required
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	@Required
	public void setViewer(RepositoryViewer viewer) {
		this.viewer = viewer;
	}

	protected boolean isOnline() {
		return remoteService.isOnline();
	}

	/**
	 * Enabled only while the grid is showing, and gridView only while the list is showing, so the
	 * two actions behave as a pair; fireActionsChanged re-evaluates both properties after the
	 * switch.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "gridView")
	public void listView() {
		// A visible row count of zero lets JList size rows by the viewport, which makes
		// HORIZONTAL_WRAP wrap cells by the available width instead of a fixed row count.
		getList().setVisibleRowCount(0);
		getList().setLayoutOrientation(JList.VERTICAL);
		ActionSupport.fireActionsChanged(this);
	}

	public boolean isListView() {
		// Any orientation other than HORIZONTAL_WRAP counts as list view, so isListView and
		// isGridView are always opposites.
		return getList().getLayoutOrientation() != JList.HORIZONTAL_WRAP;
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "listView")
	public void gridView() {
		getList().setVisibleRowCount(0);
		getList().setLayoutOrientation(JList.HORIZONTAL_WRAP);
		ActionSupport.fireActionsChanged(this);
	}

	public boolean isGridView() {
		return getList().getLayoutOrientation() == JList.HORIZONTAL_WRAP;
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "editEnabled")
	public void edit() {
		ElementReference reference = getSelectedReference();
		if (reference != null) {
			edit(reference);
		}
	}

	/**
	 * Requires a connection because edit reloads the element from the server before showing it.
	 */
	public boolean isEditEnabled() {
		if (!isOnline()) {
			return false;
		}
		return getSelectedReference() != null;
	}

	/**
	 * Runs edit under a busy indicator on this page's control; used for double-click opening and
	 * for auto-opening new arrivals.
	 */
	protected void editBusy(final ElementReference reference) {
		XBusyIndicator.showWhile(getControl(), new Runnable() {
			@Override
			public void run() {
				edit(reference);
			}
		});
	}

	/**
	 * Reloads the element from the server before building the form, so the detail page works on
	 * current properties, and asks the form service with both the inbox and the default form ids.
	 * A server object that no longer exists shows the not-found page and clears openedReference;
	 * any other failure goes to the application's exception handler. A null reference closes the
	 * detail page.
	 */
	protected void edit(ElementReference reference) {
		if (reference != null) {
			try {
				reference = remoteService.getElementByReference(reference, true);
				Forms forms = formService.getForms(new String[] { "inboxForm", "defaultForm" }, reference);
				FormReference formReference = new FormReference(forms, reference);
				showDetailPage(formReference);
			} catch (CmisObjectNotFoundException e) {
				// handle not found exception
				setDetailPage(DocumentNotFoundDetailPage.INSTANCE);
				setOpenedReference(null);
			} catch (Exception e) {
				getApplication().handleException(e);
			}
		} else {
			closeDetailPage();
		}
	}

	protected void closeDetailPage() {
		showDetailPage(null);
	}

	/**
	 * A non-null form reference installs a new InboxDetailPage, records its element as opened and,
	 * when the viewer is enabled, also opens that element in the master slot. Null installs the
	 * empty page, clears the opened element and puts the list back in the master slot.
	 */
	protected void showDetailPage(FormReference formReference) {
		if (formReference != null) {
			InboxDetailPage detailPage = new InboxDetailPage(this, formReference);
			setDetailPage(detailPage);
			ElementReference reference = formReference.getReference();
			setOpenedReference(reference);
			if (isViewerEnabled()) {
				view(reference);
			}
		} else {
			setDetailPage(EmptyDetailPage.INSTANCE);
			setOpenedReference(null);
			closeViewer();
		}
	}

	/**
	 * The old page is removed from the area only when its control exists, because only then was it
	 * added under the detail key; the new page's control is then added under the same key.
	 */
	protected void setDetailPage(DetailPage detailPage) {
		if (this.detailPage != null && this.detailPage.isControlCreated()) {
			area.remove("detail");
		}
		this.detailPage = detailPage;
		area.add(detailPage.getControl(), "detail");
	}

	public DetailPage getDetailPage() {
		return detailPage;
	}

	/**
	 * Replaces whatever sits under the master key; the first call from createControl finds no old
	 * page and only adds.
	 */
	protected void setMasterPage(JComponent masterPage) {
		JComponent oldMasterPage = this.masterPage;
		if (oldMasterPage != null) {
			area.remove("master");
		}
		this.masterPage = masterPage;
		area.add(masterPage, "master");
	}

	protected boolean isEditing() {
		return getOpenedReference() != null;
	}

	protected boolean isDirty() {
		return detailPage != null && detailPage.isDirty();
	}

	protected ElementReference getOpenedReference() {
		return openedReference;
	}

	protected void setOpenedReference(ElementReference openedReference) {
		this.openedReference = openedReference;
	}

	/**
	 * The toggle button is bound to viewerEnabled through selectedProperty; the action itself only
	 * stores the resulting isViewerEnabled value in the settings.
	 */
	@Action(selectedProperty = "viewerEnabled")
	public void enableViewer() {
		getSettings().getSetting("setting.application.page.inbox.viewer.enabled").setValue(Boolean.valueOf(isViewerEnabled()));
	}

	public void closeViewer() {
		if (isViewerAllowed()) {
			showContainer();
		}
	}

	/**
	 * Does nothing unless the viewer is allowed; otherwise swaps the list out of the master slot
	 * and opens the element in the viewer.
	 */
	public void view(ElementReference reference) {
		if (isViewerAllowed()) {
			setMasterPage(viewerContainer);
			viewer.open(reference, null);
		}
	}

	@Action(enabledProperty = "showContainerEnabled")
	public void showContainer() {
		setMasterPage(container);
	}

	public boolean isShowContainerEnabled() {
		return true;
	}

	@Override
	protected JComponent createControl() {
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();
		// A ready selection in the viewer is forwarded to the open detail page, and a finished
		// viewer hands the master slot back to the list.
		viewer.addListener(new ViewerListenerAdapter() {
			@Override
			public void selectionAvailable() {
				onSelectionAvailable();
			}

			@Override
			public void finished() {
				showContainer();
			}

		});
		viewerContainer = factory.createPanel(new BorderLayout());
		viewerContainer.add(viewer.getControl());
		ElementReferenceListModel<ElementReference> model = new ElementReferenceListModel<ElementReference>();
		list = factory.createList(model);
		// Embedded platforms start with a single vertical column, all others with the wrapping
		// grid; listView and gridView switch later.
		list.setLayoutOrientation(Platform.isEmbedded() ? JList.VERTICAL : JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(0);
		ElementReferenceListCellRenderer renderer = new ReviewableListCellRenderer(getLabelProvider());
		renderer.setIconType(ConfigurableLabelProvider.IconType.ICON);
		list.setCellRenderer(renderer);
		list.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if (MouseSupport.isOpenTrigger(e)) {
					ElementReference reference = getSelectedReference();
					editBusy(reference);
				} else {
					showPopup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// With at most one row selected, the right-clicked row becomes the selection
					// so the menu acts on it; a larger selection is kept so copy, paste and
					// delegate apply to all selected rows. locationToIndex gives -1 only for an
					// empty list.
					if (list.getSelectedIndices().length <= 1) {
						int index = list.locationToIndex(e.getPoint());
						if (index > -1) {
							list.setSelectedIndex(index);
						}
					}
					JPopupMenu menu = createContextMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

		});
		ListSelectionModel selectionModel = list.getSelectionModel();
		selectionModel.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Each selection change re-evaluates the actions' enabled properties, most of
				// which depend on the selected element.
				ActionSupport.fireActionsChanged(InboxPage.this);
			}
		});
		// Tooltip per row comes from the label provider's TOOLTIP label; rows holding anything
		// other than an ElementReference get no tooltip.
		list.setToolTipValue(new Value<Row, String>() {

			@Override
			public String getValue(Row row) {
				Object value = list.getElementAt(row.getIndex());
				if (value instanceof ElementReference) {
					return getLabelProvider().getLabel((ElementReference) value, ConfigurableLabelProvider.LabelType.TOOLTIP);
				}
				return null;
			}
		});

		container = factory.createPanel(new BorderLayout());
		JPanel header = factory.createHeaderPanel(new BorderLayout());
		factory.setControlBorder(header, 0, 0, 1, 0, 1, 4, 0, 1);
		JToolBar headerToolBar = factory.createToolBar();
		headerToolBar.setBorder(BorderFactory.createEmptyBorder());
		// The impersonate button keeps its normal icon when disabled, so going offline changes
		// only its enabled state, not its look.
		JButton button = headerToolBar.add(actionMap.get("impersonate"));
		button.setDisabledIcon(button.getIcon());
		header.add(headerToolBar, BorderLayout.WEST);
		headerLabel = factory.createLabel("", SwingConstants.LEADING);
		header.add(headerLabel, BorderLayout.CENTER);
		container.add(header, BorderLayout.NORTH);

		JScrollPane scrollPane = factory.createScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		container.add(scrollPane, BorderLayout.CENTER);

		// The content area lays master and detail out vertically for the OUTLOOK application type
		// and horizontally for DEFAULT.
		area = new ContentArea();
		area.setMode(2);
		area.setLayout(ApplicationType.OUTLOOK, DashboardLayouts.MASTER_DETAIL_LAYOUT_VERTICAL);
		area.setLayout(ApplicationType.DEFAULT, DashboardLayouts.MASTER_DETAIL_LAYOUT_HORIZONTAL);
		area.setBorder(BorderFactory.createEmptyBorder());

		// The list starts in the master slot; no detail page exists until the first refresh calls
		// stopEditing, which installs the empty page.
		setMasterPage(container);

		// Copies the page actions into the list's action map so the key bindings below resolve to
		// them by name.
		ActionSupport.putAll(getActionMap(), list.getActionMap());

		// These bindings sit in the list's focused input map, so the keys act only while the list
		// has keyboard focus.
		InputMap inputMap = list.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("ENTER"), "edit");
		inputMap.put(KeyStroke.getKeyStroke("F5"), "refresh");
		inputMap.put(KeyStroke.getKeyStroke("F2"), "showInExplorer");
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");

		JPanel control = factory.createPanel(new BorderLayout());
		control.add(area.getControl(), BorderLayout.CENTER);
		return control;
	}

	/**
	 * Reads the viewer's selection in a background task and passes it back through publish as a
	 * Runnable that calls setSelection. Nothing happens unless an element is open and its detail
	 * page implements SelectionAware.
	 */
	protected void onSelectionAvailable() {
		FileMetricsProgressTask<Void> task = new FileMetricsProgressTask<Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				if (isEditing()) {
					final DetailPage detailPage = getDetailPage();
					if (detailPage instanceof SelectionAware) {
						final Selection selection = viewer.getSelection();
						publish(new Runnable() {
							@Override
							public void run() {
								((SelectionAware) detailPage).setSelection(selection);
							}
						});
					}
				}
				return null;
			}
		};
		executeTask(task, BlockingScope.APPLICATION);
	}

	/**
	 * A new menu is built for each popup; XDynamicPopupMenu fills it through load. The copy and
	 * paste items work out their own enabled state from the selection and clipboard, and both are
	 * also disabled offline.
	 */
	protected JPopupMenu createContextMenu() {
		JPopupMenu menu = new XDynamicPopupMenu() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void load() {
				ActionMap actionMap = InboxPage.this.getActionMap();
				add(actionMap.get("edit"));

				addSeparator();

				JMenuItem item = new CopyElementReferenceMenuItem();
				item.setEnabled(isOnline() && item.isEnabled());
				add(item);

				item = new PasteElementReferenceMenuItem();
				item.setEnabled(isOnline() && item.isEnabled());
				add(item);

				addSeparator();

				add(actionMap.get("delegate"));

				addSeparator();

				add(actionMap.get("openRemote"));
				add(actionMap.get("editRemote"));

				addSeparator();

				add(actionMap.get("showInExplorer"));

				addSeparator();

				add(actionMap.get("refresh"));
			}
		};
		return menu;
	}

	@Action(block = BlockingScope.NONE, enabledProperty = "impersonateEnabled")
	public void impersonate() {
		PersonSelectionDialog personSelectionDialog = new PersonSelectionDialog(remoteService);
		personSelectionDialog.setMultiSelectionEnabled(false);
		personSelectionDialog.setMoveEnabled(false);
		ListResult<Person> result = personSelectionDialog.show(getRootComponent());
		if (result.isFinished()) {
			Person person = result.getFirstValue();
			if (person != null) {
				setInboxOwner(person);
				executeRefresh();
			}
		}
	}

	public boolean isImpersonateEnabled() {
		if (!isOnline()) {
			return false;
		}
		return true;
	}

	public Person getInboxOwner() {
		return inboxOwner;
	}

	public void setInboxOwner(Person inboxOwner) {
		this.inboxOwner = inboxOwner;
		updateInboxTitle();
	}

	/**
	 * Needs headerLabel, so createControl must have run. With no owner the header is empty;
	 * otherwise the resource string inbox.header.text is formatted with the owner's full name.
	 */
	protected void updateInboxTitle() {
		Person owner = getInboxOwner();
		ResourceMap resourceMap = getResourceMap();
		if (owner == null) {
			headerLabel.setText(null);
		} else {
			headerLabel.setText(resourceMap.getString("inbox.header.text", owner.getFullName()));
		}
	}

	public XList getList() {
		return list;
	}

	protected ElementReferenceListModel<ElementReference> getModel() {
		return (ElementReferenceListModel<ElementReference>) getList().getModel();
	}

	/**
	 * With several rows selected, JList reports the lowest selected index, so single-element
	 * actions use the topmost selected row; returns null when nothing is selected.
	 */
	protected ElementReference getSelectedReference() {
		return getReference(getList().getSelectedIndex());
	}

	protected ElementReference getReference(int row) {
		if (row != -1) {
			return (ElementReference) getList().getElementAt(row);
		}
		return null;
	}

	/**
	 * Returns the selected elements in ascending row order, skipping null entries; an empty
	 * selection gives an empty list, never null.
	 */
	protected List<ElementReference> getSelectedReferences() {
		List<ElementReference> references = new ArrayList<ElementReference>();
		XList list = getList();
		int[] rows = list.getSelectedIndices();
		for (int row : rows) {
			if (row != -1) {
				ElementReference reference = (ElementReference) list.getElementAt(row);
				if (reference != null) {
					references.add(reference);
				}
			}
		}
		return references;
	}

	/**
	 * Menu item that puts one element into the system clipboard as an ObjectTransferable. Its
	 * enabled state is computed once in the constructor, which is enough because a new menu and
	 * new items are created for each popup.
	 */
	private class CopyElementReferenceMenuItem extends JMenuItem {

		private static final long serialVersionUID = 1L;

		private Clipboard clipboard;

		public CopyElementReferenceMenuItem() {
			ResourceMap resourceMap = getResourceMap();
			setText(resourceMap.getString("copyElement.Action.text"));
			setIcon(resourceMap.getIcon("copyElement.Action.icon"));
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					copyToClipboard();
				}
			});

			setEnabled(CollectionUtils.isNotEmpty(getSelectedReferences()));
		}

		/**
		 * Only the topmost selected element is copied, even when several rows are selected.
		 */
		private void copyToClipboard() {

			ElementReference reference = getSelectedReference();
			if (reference != null) {
				clipboard.setContents(new ObjectTransferable(reference), null);
			}
		}
	}

	/**
	 * Menu item that copies form properties from the element held in the clipboard onto every
	 * selected element, under the busy indicator. It is enabled only when the clipboard yields an
	 * element and at least one row is selected.
	 */
	private class PasteElementReferenceMenuItem extends JMenuItem {

		private static final long serialVersionUID = 1L;

		private Clipboard clipboard;

		public PasteElementReferenceMenuItem() {
			ResourceMap resourceMap = getResourceMap();
			setText(resourceMap.getString("pasteElement.Action.text"));
			setIcon(resourceMap.getIcon("pasteElement.Action.icon"));
			addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							pasteFromClipboard();
						}
					};
					XBusyIndicator.showWhile(getControl(), r);
				}
			});

			setEnabled(getReference() != null && CollectionUtils.isNotEmpty(getSelectedReferences()));
		}

		/**
		 * The system clipboard is fetched on first use and then kept for this item.
		 */
		public Clipboard getClipboard() {
			if (clipboard == null) {
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			}
			return clipboard;
		}

		/**
		 * Uses the same two form ids as edit, so the copied properties come from the inbox form
		 * definitions or the default ones.
		 */
		private void pasteFromClipboard() {
			List<ElementReference> targets = getSelectedReferences();
			ElementReference source = getReference();
			formService.copyFormProperties(new String[] { "inboxForm", "defaultForm" }, source,
					targets.toArray(new ElementReference[targets.size()]));
		}

		protected ElementReference getReference() {
			Object source = getSource();
			if (source instanceof ElementReference) {
				return (ElementReference) source;
			}
			return null;
		}

		/**
		 * Any failure to read the clipboard yields null, which makes getReference return null and
		 * leaves the item disabled. A missing flavor or an IO error is logged at debug level,
		 * anything else at error level.
		 */
		protected Object getSource() {
			try {
				Clipboard clipboard = getClipboard();
				if (clipboard == null) {
					return null;
				}
				Transferable transferable = clipboard.getContents(this);
				if (transferable == null) {
					return null;
				}
				return transferable.getTransferData(DataFlavors.objectFlavor);
			} catch (UnsupportedFlavorException e) {
				logger.debug("Unsupported data flavor", e);
				return null;
			} catch (IOException e) {
				logger.debug("io exception while getting source for paste", e);
				return null;
			} catch (Exception e) {
				logger.error("unexpected error while getting source for paste", e);
				return null;
			}
		}
	}

	@Action(block = BlockingScope.NONE, enabledProperty = "delegateEnabled")
	public void delegate() {
		PersonSelectionDialog personSelectionDialog = new PersonSelectionDialog(remoteService);
		personSelectionDialog.setMultiSelectionEnabled(false);
		personSelectionDialog.setMoveEnabled(false);
		ListResult<Person> result = personSelectionDialog.show(getRootComponent());
		if (result.isFinished()) {
			Person person = result.getFirstValue();
			if (person != null) {
				String reviewer = person.getUserName();
				List<ElementReference> references = getSelectedReferences();
				for (ElementReference reference : references) {
					delegateTo(reviewer, reference);
				}
			}
		}

	}

	/**
	 * Needs a connection, a selection and a known owner, because delegateTo records the owner as
	 * originator and returns early without one.
	 */
	public boolean isDelegateEnabled() {
		if (!isOnline()) {
			return false;
		}
		List<ElementReference> references = getSelectedReferences();
		if (references.isEmpty()) {
			return false;
		}
		if (getInboxOwner() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Null elements and an owner without a user name are skipped without notice. The reviewer and
	 * the review flag set to true are exactly what getReviewable's query looks for, so an element
	 * delegated to user x appears in x's inbox on the next refresh; the originator is the current
	 * inbox owner and the review date is now.
	 */
	protected void delegateTo(String reviewer, ElementReference reference) {
		if (reference == null) {
			return;
		}
		Person owner = getInboxOwner();
		if (owner == null || owner.getUserName() == null) {
			return;
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("faw:reviewer", reviewer);
		properties.put("faw:originator", owner.getUserName());
		properties.put("faw:reviewDate", Calendar.getInstance());
		properties.put("faw:review", Boolean.TRUE);
		reference = remoteService.addAspect(reference, "P:faw:reviewable", properties);
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "clearHistoryEnabled")
	public void clearHistory() {
	}

	public boolean isClearHistoryEnabled() {
		return false;
	}

	/**
	 * Hands the selected element to the repository explorer page; enabled only online and with a
	 * selection.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "showInExplorerEnabled")
	public void showInExplorer() {
		ElementReference reference = getSelectedReference();
		getWindow().showPage("repositoryExplorerPage", reference);
	}

	public boolean isShowInExplorerEnabled() {
		if (!isOnline()) {
			return false;
		}
		return getSelectedReference() != null;
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "editRemoteEnabled")
	public void editRemote() {
		ElementReference reference = getSelectedReference();
		if (reference == null) {
			return;
		}
		if (reference instanceof DocumentReference) {
			editRemote((DocumentReference) reference);
		}
	}

	public boolean isEditRemoteEnabled() {
		ElementReference reference = getSelectedReference();
		if (reference == null) {
			return false;
		}
		return reference instanceof DocumentReference;
	}

	protected void editRemote(DocumentReference reference) {
		remoteService.edit(reference, null);
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "openRemoteEnabled")
	public void openRemote() {
		ElementReference reference = getSelectedReference();
		openRemote(reference);
	}

	public boolean isOpenRemoteEnabled() {
		return getSelectedReference() != null;
	}

	protected void openRemote(ElementReference reference) {
		remoteService.open(reference, null);
	}

	/**
	 * The first refresh runs as soon as the control exists, so the list is filled when the page is
	 * first built.
	 */
	@Override
	protected void onControlCreated() {
		super.onControlCreated();
		executeRefresh();
	}

	@Override
	public void onAboutToShow() {
		LicenseInfo licenseInfo = getLicenseService().getLicenseInfo();
		if (licenseInfo == null || !licenseInfo.isFeatureEnabled("ezuno.feature.inbox")) {
			XWindowBlocker.block(getControl(), new FeatureBlocker("ezuno.feature.inbox", false).getControl());
		}
	}

	@Override
	public void onAboutToHide() {
		XWindowBlocker.unblock(getControl());
	}

	@Override
	public JToolBar doCreatePageToolBar() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar toolBar = factory.createToolBar();
		ApplicationActionMap actionMap = getActionMap();
		toolBar.add(actionMap.get("refresh"));
		toolBar.addSeparator();
		if (isViewerAllowed()) {
			toolBar.add(factory.createToggleButton(actionMap.get("enableViewer")));
			toolBar.addSeparator();
		}
		toolBar.add(actionMap.get("delegate"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("openRemote"));
		toolBar.add(actionMap.get("editRemote"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("showInExplorer"));
		toolBar.addSeparator();
		toolBar.add(actionMap.get("gridView"));
		toolBar.add(actionMap.get("listView"));
		return toolBar;
	}

	/**
	 * Runs the refresh action by name through the application, which receives the Task that
	 * refresh returns, instead of calling refresh directly.
	 */
	protected void executeRefresh() {
		getApplication().executeAction("refresh", InboxPage.this);
	}

	@Action(enabledProperty = "refreshEnabled")
	public Task<List<ElementReference>, List<ElementReference>> refresh() {
		return new Task<List<ElementReference>, List<ElementReference>>(Application.getInstance()) {

			// Carries the owner resolved on the background thread over to succeeded.
			private Person owner;

			@Override
			protected List<ElementReference> doInBackground() throws Exception {
				if (!isOnline()) {
					return new ArrayList<ElementReference>(0);
				}
				owner = getInboxOwner();
				if (owner == null) {
					owner = remoteService.getPerson(getCurrentUser());
				}
				return getReviewable(owner);
			}

			@Override
			protected void succeeded(List<ElementReference> references) {
				Person owner = getInboxOwner();
				if (owner == null) {
					setInboxOwner(this.owner);
				}
				// The list contents are about to be replaced, so the selection, the detail page
				// and the viewer are reset first.
				stopEditing();
				update(references);
			}

			@Override
			protected void failed(Throwable cause) {
				stopEditing();
				InboxPage.getApplication().handleException(cause);
			}
		};
	}

	protected void update(List<ElementReference> references) {
		// Sizes before and after replacing the model decide the tray message; for example 3 to 5
		// elements gives the added message, while 5 to 3 gives the removed message only while the
		// tray is hidden.
		ElementReferenceListModel<ElementReference> model = getModel();
		int prev = model.getSize();
		model.setAll(references);
		int next = model.getSize();
		notify(prev, next);
	}

	protected void notify(int prev, int next) {
		// Compares counts only, so equal sizes produce no message even when the elements
		// themselves changed.
		if (prev < next) {
			String caption = getResourceMap().getString("tray.message.inbox.added.caption");
			String text = getResourceMap().getString("tray.message.inbox.added.text");
			getApplication().getTray().showMessage(caption, text, LogLevel.INFO);
		} else if (next < prev && getApplication().getTray().isHidden()) {
			String caption = getResourceMap().getString("tray.message.inbox.removed.caption");
			String text = getResourceMap().getString("tray.message.inbox.removed.text");
			getApplication().getTray().showMessage(caption, text, LogLevel.INFO);
		}
	}

	public boolean isRefreshEnabled() {
		if (!isOnline()) {
			return false;
		}
		return true;
	}

	// escapes a value for a quoted phrase inside a CMIS contains() string literal
	private static String escapeContainsPhrase(String value) {
		// Two passes: the first escapes backslashes and double quotes for the quoted phrase, the
		// second escapes backslashes and single quotes for the single-quoted literal. For example
		// a"b becomes a\"b, then a\\"b, and o'k passes the first step unchanged and becomes o\'k.
		String phrase = StringUtils.replaceEach(value, new String[] { "\\", "\"" }, new String[] { "\\\\", "\\\"" });
		return StringUtils.replaceEach(phrase, new String[] { "\\", "'" }, new String[] { "\\\\", "\\'" });
	}

	protected List<ElementReference> getReviewable(Person owner) {
		// Returns an empty list when the reviewable aspect type is unavailable or owner is null.
		// Otherwise one query ORs the owner's user name and each group name as reviewer phrases
		// inside contains(), for example contains('faw:reviewer:"u" or faw:reviewer:"G1"') and
		// faw:review = true, and the results are sorted by name in natural order.
		List<ElementReference> references = new ArrayList<ElementReference>();
		if (remoteService.isTypeAvailable("P:faw:reviewable") && owner != null) {
			StringBuilder query = new StringBuilder();
			query.append("select * from faw:reviewable ");
			query.append("where ");
			query.append("contains('");
			query.append("faw:reviewer:\"" + escapeContainsPhrase(owner.getUserName()) + "\"");
			for (PersonGroup group : owner.getGroups()) {
				query.append(" or ");
				query.append("faw:reviewer:\"" + escapeContainsPhrase(group.getItemName()) + "\"");
			}
			query.append("') ");
			query.append("and faw:review = true");
			QueryParameters parameters = new QueryParameters();
			Filter<ElementReference> filter = new ReverseFilter<ElementReference>(ElementReferenceFilter.ITEMS);
			references.addAll(PageIteratorSupport.getPageAsList(remoteService.query(query.toString(), parameters), filter));
			// sort reviewable elements
			Collections.sort(references, new BeanComparator("name", NaturalStringComparator.getNaturalComparator()));
		}
		return references;
	}

	/**
	 * Resets the page to its idle state: no selection, the empty detail page and the list in the
	 * master slot.
	 */
	protected void stopEditing() {
		getList().clearSelection();
		showDetailPage(null);
		closeViewer();
	}

	@Override
	public void doOnEvent(ApplicationEvent event) {
		super.doOnEvent(event);
		if (event != null) {
			if (getPageDescriptor().isHidden()) {
				return;
			}
			if (event instanceof LifecycleEvent) {
				LifecycleEvent.Lifecycle lifeCycle = ((LifecycleEvent) event).getLifecycle();
				if (LifecycleEvent.Lifecycle.READY == lifeCycle) {
					getControl();
				}
				return;
			}
			if (!isControlCreated()) {
				return;
			}
			if (event instanceof RefreshEvent) {
				if (isControlCreated()) {
					executeRefresh();
				}
				return;
			}
			if (event instanceof ConnectionEvent) {
				if (isControlCreated()) {
					boolean online = ((ConnectionEvent) event).isOnline();
					if (online) {
						executeRefresh();
					}
					ActionSupport.fireActionsChanged(this);
				}
				return;
			}
			if (event instanceof RepositoryNodeEvent) {
				executeTask(new RepositoryNodeEventTask((RepositoryNodeEvent) event), BlockingScope.NONE);
				return;
			}
		}
	}

	/**
	 * The background step decides whether a repository event concerns this inbox, and succeeded
	 * then applies it to the list model one element at a time instead of running a full refresh.
	 */
	protected class RepositoryNodeEventTask extends ApplicationTask<Boolean, Void> {

		private RepositoryNodeEvent event;

		public RepositoryNodeEventTask(RepositoryNodeEvent event) {
			this.event = event;
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			if (!event.isReviewable() && !event.isModify()) {
				return false;
			}
			Person owner = getInboxOwner();
			if (owner == null) {
				return false;
			}
			if (!matches(owner, event.getReviewer()) && !matches(owner, event.getOriginator())) {
				return false;
			}
			ElementReference reference = event.getReference(remoteService);
			if (reference == null) {
				return false;
			}
			return true;
		}

		/**
		 * Names starting with GROUP_ are group ids checked against the owner's groups; any other
		 * name is compared with the user name ignoring case, so Alice matches user alice.
		 */
		protected boolean matches(Person owner, String name) {
			if (StringUtils.startsWith(name, "GROUP_")) {
				return owner.hasGroup(name);
			}
			return StringUtils.equalsIgnoreCase(owner.getUserName(), name);
		}

		@Override
		protected void succeeded(Boolean result) {
			if (BooleanUtils.isTrue(result)) {
				ElementReferenceListModel<ElementReference> model = getModel();
				int prev = model.getSize();
				ElementReference reference = event.getReference();
				Person owner = getInboxOwner();
				if (owner == null) {
					return;
				}

				boolean reviewer = matches(owner, event.getReviewer());
				boolean before = model.contains(reference);
				boolean after = false;
				if (event.isDelete()) {
					model.remove(reference);
				} else if (event.isReviewable() && reviewer) {
					model.add(reference);
					after = true;
				} else {
					model.remove(reference);
				}
				InboxPage.this.notify(prev, model.getSize());

				if (event.isCreate() || event.isModify()) {
					if (after && !before && isAutoOpen()) {
						if (!isDirty()) {
							editBusy(reference);
						} else if (isOpenedReference(reference)) {
							stopEditing();
						}
						show();
					} else {
						if (isOpenedReference(reference)) {
							stopEditing();
						}
					}
				} else if (event.isDelete()) {
					if (isOpenedReference(reference)) {
						stopEditing();
					}
				}
			}
		}

	}

	/**
	 * Matches by isEqualIdPart of the two identities rather than by object identity; reference
	 * must not be null, and with nothing open the result is false.
	 */
	protected boolean isOpenedReference(ElementReference reference) {
		ElementReference openedReference = getOpenedReference();
		if (openedReference != null && openedReference.getIdentity().isEqualIdPart(reference.getIdentity())) {
			return true;
		}
		return false;
	}

}
