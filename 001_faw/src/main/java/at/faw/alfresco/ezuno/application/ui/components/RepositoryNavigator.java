/*
 * Shows a remote repository as a Swing tree of lazily loaded groups (user home, pins, favorites,
 * sites, repository, categories, tags, markings) and turns a click, Enter or drop hover into a
 * PinFolderEvent that opens content elsewhere. createControl builds the XTree with its renderer,
 * editor, listeners and key bindings, and refresh later swaps in the RootNode from createRootNode.
 * Each NavNode hands fetching, load callbacks and the loadable test to its NavNodeLoader, which
 * calls RemoteService and tells the DefaultTreeModel about structure changes. The @Action methods
 * and their is...Enabled twins read the tree selection; changes go through node runnables that
 * edit the model and through ElementReferenceEvents sent by publishLocalEvent, which applies each
 * event here before publishing it. The tree, root, bounded pins history and filtering flag are
 * shared by all of these, and the @Required collaborators must be set before createControl and
 * refresh run.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.config.SetSetting;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent.ElementReferenceEventType;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent.Modification;
import at.faw.alfresco.ezuno.application.events.NavigateEvent;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.events.RefreshEvent;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.components.tag.ElementTagLabelRenderer;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagControl;
import at.faw.alfresco.ezuno.application.ui.dnd.AbstractReferenceTreeTransferHandler;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.dnd.ElementReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.RetargetMode;
import at.faw.alfresco.ezuno.application.ui.dnd.TreeExpandDropHandler;
import at.faw.alfresco.ezuno.application.ui.dnd.TreePathReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingPainter;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingsPainter;
import at.faw.alfresco.ezuno.application.ui.provider.AbstractConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.CompoundReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider.IconType;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider.LabelType;
import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProviderComparator;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.EnumLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ListReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SearchReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SiteLabelProvider;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.tree.AbstractLabelProviderTreeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.tree.LabelProviderTreeCellEditor;
import at.faw.alfresco.ezuno.application.ui.tree.LazyMutableTreeNode.NodeState;
import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.LazyTreeNodeObserver;
import at.faw.alfresco.ezuno.application.ui.tree.NodeFetcher;
import at.faw.alfresco.ezuno.application.ui.tree.SortableLazyTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.TreeUtil;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.history.BoundedHistory;
import at.faw.alfresco.ezuno.common.history.History;
import at.faw.alfresco.ezuno.common.history.HistoryEvent;
import at.faw.alfresco.ezuno.common.history.HistoryListener;
import at.faw.alfresco.ezuno.common.support.Collector;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeDataComparator;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.common.tree.NodeVisitor;
import at.faw.alfresco.ezuno.common.tree.TypeAwareComparator;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorAdapter;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.alfresco.ezuno.model.paging.ValueAdapter;
import at.faw.alfresco.ezuno.model.remote.Category;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.DefaultElementReferenceSorters;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceFilter;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.Site;
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.Tag;
import at.faw.alfresco.ezuno.model.remote.TagScope;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.query.QueryParameters;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchSupport;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.RemoteService.FavoriteType;
import at.faw.alfresco.ezuno.service.RemoteService.SitePage;
import at.faw.alfresco.ezuno.service.RenamingStrategy;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.FileView;
import at.faw.application.ResourceMap;
import at.faw.application.Task.BlockingScope;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XMenu;
import at.faw.swing.XTree;
import at.faw.swing.XTree.TreePathExt;
import at.faw.swing.model.Feature;
import at.faw.swing.model.Value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.search.TreeSearchable;
import org.springframework.context.ApplicationEvent;
import org.springframework.util.Assert;

public class RepositoryNavigator extends BaseViewComponent {
	/**
	 * Orders ElementReference values by display name ascending; values of other types are ordered
	 * as TypeAwareComparator decides.
	 */
	protected static final Comparator<Object> GENERIC_ELEMENT_COMPARATOR = TypeAwareComparator.create(ElementReference.class, DefaultElementReferenceSorters.BY_DISPLAY_NAME_ASC);
	/**
	 * Applies the element order to node data, so reference children sort by display name rather
	 * than by node label.
	 */
	protected static final Comparator<Node<Object>> REF_NODE_COMPARATOR = NodeDataComparator.create(GENERIC_ELEMENT_COMPARATOR);
	/**
	 * Sorts nodes by their toString text, which for NavNode is the NAME label, using
	 * NaturalStringComparator; category and marking groups use it.
	 */
	protected static final Comparator<Node<Object>> NODE_COMPARATOR = new Comparator<Node<Object>>() {
		@Override
		public int compare(Node<Object> o1, Node<Object> o2) {
			// Identity covers both nodes being null; otherwise a null node sorts before any
			// non-null one.
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			return NaturalStringComparator.compareNatural(o1.toString(), o2.toString());
		}
	};
	
	private RemoteService remoteService;
	private XTree tree;
	private RootNode root;
	/**
	 * Holds at most 10 pinned folders. It is read by the MY_PINS group loader and by pin for the
	 * MY_PINS virtual root, and only persistent PinFolderEvents add to it.
	 */
	private History<FolderReference> pins = new BoundedHistory<FolderReference>(10);
	private ElementReferenceLabelProvider referenceLabelProvider;
	private SiteLabelProvider siteLabelProvider;
	/**
	 * Set by FilterNode while typed characters feed the site filter, so the tree's type-ahead
	 * search stands aside for that key.
	 */
	private boolean filtering;
	/**
	 * When false, child nodes get an EmptyNavNodeLoader and show as leaves, and createControl
	 * installs a TreeExpandDropHandler that pins rows instead.
	 */
	private boolean expandable;
	/**
	 * Holds NavNodeType names; the root loader only builds a group whose name is in this set.
	 */
	private SetSetting visibility;
	/**
	 * Used by uploads both to size the progress metrics and to skip files it rejects.
	 */
	private FileFilter hiddenFileFilter;
    /**
     * Selection mode drops the category, tag and marking groups and stops pin from opening the
     * group nodes.
     */
    private boolean selection;
	
	public void setSelection(boolean selection) {
        this.selection = selection;
    }
	
	public boolean isSelection() {
	    return selection;
	}
	
	protected FileFilter getHiddenFileFilter() {
	    return hiddenFileFilter;
	}
	
	/**
	 * Required before uploads run, since both upload steps call this filter.
	 */
	@Required
	public void setHiddenFileFilter(FileFilter hiddenFileFilter) {
	    this.hiddenFileFilter = hiddenFileFilter;
    }
	
	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
	
	protected boolean isExpandable() {
		return expandable;
	}
	
	public void setVisibility(SetSetting visibility) {
		this.visibility = visibility;
	}
	
	protected SetSetting getVisibility() {
		return visibility;
	}
	
	/**
	 * Dereferences visibility without a null check, so a setting must be injected before the root
	 * loader runs; a group shows only when its exact enum name is in the set.
	 */
	protected boolean isVisible(String group) {
		return visibility.getAll().contains(group);
	}
	
	@Required
	public void setReferenceLabelProvider(ElementReferenceLabelProvider referenceLabelProvider) {
		this.referenceLabelProvider = referenceLabelProvider;
	}

	protected ElementReferenceLabelProvider getReferenceLabelProvider() {
		return referenceLabelProvider;
	}
	
	/**
	 * Returns the same provider whatever the type; the parameter lets subclasses hand out a
	 * provider per group type.
	 */
	protected ElementReferenceLabelProvider getReferenceLabelProvider(NavNodeType type) {
		return referenceLabelProvider;
	}
	
	@Required
	public void setSiteLabelProvider(SiteLabelProvider siteLabelProvider) {
		this.siteLabelProvider = siteLabelProvider;
	}

	protected SiteLabelProvider getSiteLabelProvider() {
		return siteLabelProvider;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}
	
	protected void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	protected boolean isFiltering() {
		return filtering;
	}
	
	/**
	 * Asks for temporary focus and only when the tree lacks it, so repeated mouse presses don't
	 * keep firing focus requests.
	 */
	protected void requestFocus() {
		if (this.tree != null && !this.tree.hasFocus()) {
			this.tree.requestFocus(false);
		}
	}
	
	/**
	 * Builds the tree panel once; the tree stays empty until refresh installs a real root, and the
	 * action map must already hold this component's actions for the key bindings below.
	 */
	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel panel =  factory.createPanel(new BorderLayout());
		
		// Starts from a root whose loader is never loadable, so nothing is fetched before the
		// first refresh.
		this.tree = factory.createTreeNavigator(new RootNode(new EmptyNavNodeLoader(this)));
		this.tree.setBorder(BorderFactory.createEmptyBorder(7, 7, 5, 5));
		this.tree.setShowsRootHandles(true);
		// The root is hidden, so the groups it fetches appear as top-level rows with their own
		// handles.
		this.tree.setRootVisible(false);
		// Makes the tree commit an edit instead of cancelling it when selection or expansion
		// interrupts editing, so a typed name still reaches setUserObject and the remote rename.
		this.tree.setInvokesStopCellEditing(true);
		
		// While a FilterNode is taking keystrokes, the same key would also run the type-ahead
		// search; during that window the search only clears its state and reports the previous
		// row.
		this.tree.setSearchable(new TreeSearchable(this.tree) {
			@Override
			protected int doSearch(Pattern pattern, int startIndex, boolean backwards) {
				if (isFiltering()) {
					updateState(null);
					return lastSearchResult.getFoundRow();
				} else {
					return super.doSearch(pattern, startIndex, backwards);
				}
			}
		});
		
		NavNodeLabelProvider labelProvider = new NavNodeLabelProvider();
		NavNodeCellRenderer renderer = new NavNodeCellRenderer(labelProvider);
		
		installTreeTags(renderer.getControl());
		this.tree.setCellRenderer(renderer);
		this.tree.setCellEditor(new LabelProviderTreeCellEditor<NavNode>(this.tree, renderer));
		
		// Enter pins the selected row, exactly like a single left click.
		this.tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					pin(tree.getSelectionPath());
				}
				super.keyPressed(e);
			}
		});
		
		// Mouse press requests focus and checks for a popup, and release checks again, because
		// platforms differ on which of the two events is the popup trigger.
		this.tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocus();
				showPopup(e);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!showPopup(e)) {
					// Only a plain single left click pins; a double click or the popup gesture
					// does not, and a click beside the rows yields a null path that pin rejects.
					if (MouseSupport.isLeftKey(e) && e.getClickCount() == 1) {
						pin(tree.getPathForLocation(e.getX(), e.getY()));
					}
				}
			}

			// Keeps a multi-row selection so context actions work on all of it; otherwise selects
			// the row under the mouse so the menu applies to that row.
			private boolean showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					TreePath[] paths = tree.getSelectionPaths();
					if (paths == null || paths.length <= 1) {
						TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						tree.setSelectionPath(path);
					}
					JPopupMenu menu = createTreeContextMenu();
					menu.show(e.getComponent(), e.getX(), e.getY());
					return true;
				}
				return false;
			}
		});
		
		this.tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			
			@Override
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null) {
					Object node = path.getLastPathComponent();
					if (node instanceof LazyTreeNode) {
						LazyTreeNode lazyNode = (LazyTreeNode) node;
						if (isOffline()) {
							if (!lazyNode.isLoaded()) {
								// while offline a node that was never loaded cannot be expanded
								throw new ExpandVetoException(event);
							}
						} else {
							lazyNode.reload(DateUtils.MILLIS_PER_SECOND * 10);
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
						((LazyTreeNode) node).stop();
					}
				}
			}
		});
		
		// Tooltips come from getToolTip, which only answers for reference and site rows.
		this.tree.setToolTipValue(new Value<TreePath, String>() {
			
			@Override
			public String getValue(TreePath input) {
				return getToolTip(input);
			}
		});
		
		this.tree.setDragEnabled(true);
		// Drag and drop, copy, cut and paste all go through NavigatorTransferHandler, which sends
		// drops to the retarget and upload tasks below.
		this.tree.setTransferHandler(new NavigatorTransferHandler(getRemoteService(), 0));
		// When nodes can't expand, drop hovering selects rows instead; the handler pins the row
		// under the drop whenever it moves to a different row.
		if (!isExpandable()) {
			new TreeExpandDropHandler(this.tree, true) {
				@Override
				protected void onSelection(int prevRow, int row) {
					if (prevRow != row) {
						pin(RepositoryNavigator.this.tree.getPathForRow(row));
					}
				}
			};
		}
		
		// Copies this component's actions into the tree's action map so the key bindings below
		// find them by name.
		ActionSupport.putAll(getActionMap(), this.tree.getActionMap());
		
		InputMap inputMap = this.tree.getInputMap();
		// Binds keystrokes to action names that match the @Action methods of this class, so each
		// key runs the same code and enabled check as the menu entry.
		inputMap.put(KeyStroke.getKeyStroke("control C"), "copy");
		inputMap.put(KeyStroke.getKeyStroke("control X"), "cut");
		inputMap.put(KeyStroke.getKeyStroke("control V"), "paste");
		inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
		inputMap.put(KeyStroke.getKeyStroke("F2"), "rename");
		inputMap.put(KeyStroke.getKeyStroke("F3"), "openRemote");
		inputMap.put(KeyStroke.getKeyStroke("F4"), "editRemote");
		// Keys typed on a selected FilterNode become filter text; onKey consumes the keys it uses,
		// so later listeners see them as consumed.
		this.tree.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				NavNode node = NodeUtils.getNode(tree.getSelectionPath(), NavNode.class);
				if (node instanceof FilterNode) {
					FilterNode filterNode = (FilterNode) node;
					filterNode.onKey(e);
				}
				super.keyPressed(e);
			}
		});
		
		// Selection decides every is...Enabled result, so each change makes the actions recompute
		// their enabled state.
		this.tree.addTreeSelectionListener(new TreeSelectionListener() {
			
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				ActionSupport.fireActionsChanged(RepositoryNavigator.this);
			}
		});
		
		
		// A row is editable only when the tree allows it and the node agrees; among the node
		// classes here, ReferenceNode and MarkingNode override isEditable.
		this.tree.setPathEditableFeature(new Feature<TreePathExt>() {
			@Override
			public boolean isEnabled(TreePathExt path) {
				if (path.isEditable()) {
					NavNode node = NodeUtils.getNode(path, NavNode.class);
					return node != null ? node.isEditable() : false;
				}
				return false;
			}
		});
		
		JScrollPane scrollPane = factory.createScrollPane(this.tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(scrollPane, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Maps the node at a path to a PinFolderEvent and returns true only when one was published.
	 * Virtual node types come first, then the user object type, and group nodes last, because
	 * group nodes carry their name String as user object.
	 */
	protected boolean pin(TreePath path) {
		if (path == null) {
			return false;
		}
		// Offline nothing is pinned, since every branch needs the remote service.
		if (isOffline()) {
			return false;
		}
		
		NavNode node = NodeUtils.getNode(path, NavNode.class);
		if (node == null) {
			return false;
		}
		
		// A marking becomes a virtual folder named after the node whose content is the marking's
		// members.
		if (node instanceof MarkingNode) {
			Marking marking = ((MarkingNode) node).getUserObject();
			FolderReference reference = createVirtualRoot(node);
			reference.setContentProvider(new MarkingsProvider(this.remoteService, marking));
			publishEvent(new PinFolderEvent(this, reference, false));
			
			return true;
		}
		
		// A category becomes a virtual folder holding a search over that category path, scoped by
		// the node's context folder.
		if (node instanceof CategoryNode) {
			FolderReference reference = createVirtualRoot(node);
			CompoundReferenceContentProvider provider = new CompoundReferenceContentProvider();
			CategoryNode categoryNode = (CategoryNode) node;
			String query = SearchSupport.buildCategoryQuery(categoryNode.getContext(), categoryNode.getCategoryPath(), true);
			provider.add(new SearchReferenceContentProvider(getRemoteService(), new SearchContext(DefaultSearchOption.ALL, query, true)));
			reference.setContentProvider(provider);
			publishEvent(new PinFolderEvent(this, reference, false));
			return true;
		}
		
		// A tag becomes a virtual folder holding a search for the tag name built by SearchSupport.
		if (node instanceof TagNode) {
			FolderReference reference = createVirtualRoot(node);
			CompoundReferenceContentProvider provider = new CompoundReferenceContentProvider();
			String tagName = SearchSupport.buildTagName(node.getName());
			provider.add(new SearchReferenceContentProvider(getRemoteService(), new SearchContext(DefaultSearchOption.ALL, tagName, true)));
			reference.setContentProvider(provider);
			publishEvent(new PinFolderEvent(this, reference, false));
			return true;
		}
		
		Object object = node.getUserObject();
		// Tested before FolderReference because the ReferenceNodeLoader treats a SiteReference as
		// a folder; a site opens its document library rather than itself.
		if (object instanceof SiteReference) {
			SiteReference reference = (SiteReference) object;
			ObjectPath objectPath = reference.getDocumentLibraryPath();
			// A stored library path of exactly 3 segments is used as is; any other path, or none,
			// is rebuilt from the site's remote path with "documentLibrary" appended.
			if (objectPath == null || objectPath.getSegmentCount() != 3) {
				objectPath = this.remoteService.getPath(reference);
				if (objectPath != null) {
					objectPath.append("documentLibrary");
				}
			}
			if (objectPath != null) {
				publishEvent(new PinFolderEvent(this, objectPath, false));
				return true;
			}
		} else if (object instanceof FolderReference) {
			publishEvent(new PinFolderEvent(this, (FolderReference) object, false));
			return true;
		} else if (object instanceof Site) {
			ObjectPath objectPath = ((Site) object).getDocLibPath();
			if (objectPath != null) {
				publishEvent(new PinFolderEvent(this, objectPath, false));
				return true;
			}
		} else if (object instanceof ElementReference) {
			ElementReference reference = (ElementReference) object;
			if (Links.isFolderLink(reference)) {
				FolderReference targetReference = (FolderReference) this.remoteService.getElementReference(Links.getDestination(reference));
				publishEvent(new PinFolderEvent(this, targetReference, false));
				return true;
			}
		} else if (!isSelection()) {
			NavNodeType type = node.getType();
			if (NavNodeType.MY_PINS == type) {
				FolderReference reference = createVirtualRoot(node);
				// The virtual folder lists the pins history as it stands now; later pins don't
				// change this reference.
				reference.setContentProvider(new ListReferenceContentProvider(this.pins.getItems(true)));
				publishEvent(new PinFolderEvent(this, reference, false));
				return true;
				
			} else if (NavNodeType.MY_FAVORITES == type) {
				FolderReference reference = createVirtualRoot(node);
				// Opening the group also lists favorite files, while the group's own children show
				// only sites and folders.
				reference.setContentProvider(new MyFavoritesProvider(getRemoteService(), new FavoriteType[] {FavoriteType.SITE, FavoriteType.FOLDER, FavoriteType.FILE}));
				publishEvent(new PinFolderEvent(this, reference, false));
				return true;
				
			} else if (NavNodeType.COMMON_FAVORITES == type) {
				FolderReference reference = createVirtualRoot(node);
				// The group tree shows only folder favorites, but opening the group lists all of
				// them through TRUE_FILTER.
				reference.setContentProvider(new CommonFavoritesProvider(getRemoteService(), ElementReferenceFilter.TRUE_FILTER));
				publishEvent(new PinFolderEvent(this, reference, false));
				return true;
				
			} else if (NavNodeType.COMMON_SITES == type) {
				FolderReference reference = createVirtualRoot(node);
				// Opening the sites group lists every site through a site search for "*", without
				// the node's typed filter.
				SearchContext context = new SearchContext(DefaultSearchOption.SITE, "*", true);
				reference.setContentProvider(new SearchReferenceContentProvider(getRemoteService(), context));
				publishEvent(new PinFolderEvent(this, reference, false));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The virtual folder's path comes from the node's NAME label, trimmed to null when blank.
	 */
	protected FolderReference createVirtualRoot(NavNode node) {
		ObjectPath path = ObjectPath.trimToNull(node.getLabel(LabelType.NAME));
		return FolderReference.createVirtualRoot(getRemoteService(), path);
	}
	
	protected String getToolTip(TreePath path) {
		if (path != null) {
			Object node = path.getLastPathComponent();
			if (node instanceof ReferenceNode) {
				ElementReference reference = ((ReferenceNode) node).getUserObject();
				return getReferenceLabelProvider().getLabel(reference, LabelType.TOOLTIP);
			}
			if (node instanceof SiteNode) {
				Site site = ((SiteNode) node).getUserObject();
				return getSiteLabelProvider().getLabel(site, LabelType.TOOLTIP);
			}
		}
		return null;
	}
	
	protected XTree getTree() {
		return this.tree;
	}
	
	protected DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) getTree().getModel();
	}
	
	protected boolean isOnline() {
		return this.remoteService.isOnline();
	}
	
	/**
	 * Reloads every node of the given type wherever it sits, since the search does not stop at the
	 * first match.
	 */
	public void refresh(NavNodeType type) {
		Collector<NavNode> nodes = findInTree(type, false, -1);
		for (NavNode node : nodes) {
			node.reload();
		}
	}
	
	/**
	 * Before createControl there is no tree, so nothing happens. Online, a reload or a missing
	 * root builds a new root; offline the tree is only redrawn, so nodes show as leaves because
	 * their loaders refuse to load.
	 */
	public void refresh(boolean reload) {
		if (!isControlCreated()) {
			return;
		}
		boolean online = isOnline();
		XTree tree = getTree();
		// In-place renaming is allowed only while online, since commits call the remote service.
		tree.setEditable(isOnline());
		if (online) {
			if (reload || this.root == null) {
				// The old root is stopped before it is replaced so its loads don't keep reporting
				// into a model the tree no longer shows.
				if (this.root != null) {
					this.root.stop();
				}
				this.root = createRootNode();
				if (this.root != null) {
					tree.setModel(new DefaultTreeModel(this.root));
					this.root.reload();
				}
			}
		} else {
			tree.revalidate();
			tree.repaint();
		}
		
		// Connection state and the root both feed the enabled checks, so the actions recompute
		// here.
		ActionSupport.fireActionsChanged(this);
	}
	
	public void refresh() {
		refresh(true);
	}
	
	/**
	 * The root loader builds the groups in a fixed order: home, pins, my favorites, common
	 * favorites, sites, repository, categories, tags, markings. Each needs its name in the
	 * visibility set, the last three are also skipped in selection mode, and a creator returning
	 * null leaves its group out.
	 */
	protected RootNode createRootNode() {
		return new RootNode(new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					List<Node<Object>> children = new ArrayList<Node<Object>>();
					NavNode child = null;
					if (isVisible(NavNodeType.USERHOME.name())) {
						child = createUserHomeGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.MY_PINS.name())) {
						child = createMyPinGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.MY_FAVORITES.name())) {
						child = createMyFavoritesGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.COMMON_FAVORITES.name())) {
						child = createCommonFavoritesGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.COMMON_SITES.name())) {
						child = createCommonSiteGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.REPOSITORY.name())) {
						child = createRepositoryGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.CATEGORIES.name()) && !isSelection()) {
						child = createCategoryGroup(getRemoteService().getRoot());
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.TAGS.name()) && !isSelection()) {
						child = createTagGroup(getRemoteService().getRoot());
						if (child != null) {
							children.add(child);
						}
					}
					
					if (isVisible(NavNodeType.MARKINGS.name()) && !isSelection()) {
						child = createMarkingsGroup();
						if (child != null) {
							children.add(child);
						}
					}
					
					return new PageIteratorImpl<Node<Object>>(children);
				}
			}.setExpand(true))
		;
	}
	
	/**
	 * Returns null when the user has no home folder, which drops the group. The folder is marked
	 * frozen, so delete and cut stay disabled on it.
	 */
	protected NavNode createUserHomeGroup() {
		User user = this.remoteService.getConnectionState().getUser();
		FolderReference reference = this.remoteService.getHomeFolder(user);
		if (reference == null) {
			return null;
		}
		reference.setFrozen(true);
		
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.userhome.my.group.text");
		Icon icon = resourceMap.getIcon("navigator.userhome.my.group.icon");
		// Expandable mode lets the home node browse its subfolders; otherwise it is a leaf that
		// only pins.
		NavNodeLoader loader = isExpandable() ? new ReferenceNodeLoader(this, getReferenceLabelProvider(NavNodeType.USERHOME), REF_NODE_COMPARATOR) :  new EmptyNavNodeLoader(this);
		
		ReferenceNode userHomeNode = createReferenceNode(NavNodeType.USERHOME, reference, getReferenceLabelProvider(NavNodeType.USERHOME), REF_NODE_COMPARATOR, loader);
		// The resource name replaces the folder's own label, since NavNode.getLabel prefers a set
		// name.
		userHomeNode.setName(name);
		
		userHomeNode.setIcon(icon);
		
		return userHomeNode;
	}
	
	/**
	 * The pins group rebuilds its children from the pins history on each reload, and a history
	 * listener reloads it after every change.
	 */
	protected NavNode createMyPinGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.pin.my.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.pin.my.group.icon");
		NavNode folder = new NavNode(NavNodeType.MY_PINS, name, new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					List<Node<Object>> children = new ArrayList<Node<Object>>();
					List<FolderReference> references = RepositoryNavigator.this.pins.getItems(true);
					for (FolderReference reference : references) {
						// Pin children sort by the reference comparator but their loader gets no
						// comparator, so grandchildren keep the order the service returns.
						NavNodeLoader loader = isExpandable() ? new ReferenceNodeLoader(RepositoryNavigator.this, getReferenceLabelProvider(NavNodeType.PIN)) : new EmptyNavNodeLoader(RepositoryNavigator.this);
						ReferenceNode child = createReferenceNode(NavNodeType.PIN, reference, getReferenceLabelProvider(NavNodeType.PIN), REF_NODE_COMPARATOR, loader);
						children.add(child);
					}
					return new PageIteratorImpl<Node<Object>>(children);
				}
			});
		
		this.pins.addListener(new HistoryListener() {
			@Override
			public void event(HistoryEvent event) {
				folder.reload();
			}
		});
		
		folder.setIcon(groupIcon);
		return folder;
	}
	
	protected NavNode createMyFavoritesGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.favorite.my.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.favorite.my.group.icon");
		// The group sorts children by display name and lists only favorite sites and folders;
		// getContent gets null for the property list.
		NavNode folder = new NavNode(NavNodeType.MY_FAVORITES, name, REF_NODE_COMPARATOR, new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					PageIterator<ElementReference> iter = (PageIterator) new 
							MyFavoritesProvider(RepositoryNavigator.this.getRemoteService(), new FavoriteType[] {FavoriteType.SITE, FavoriteType.FOLDER})
								.getContent(null);
					return new PageIteratorAdapter<ElementReference, Node<Object>>(iter, new ValueAdapter<ElementReference, Node<Object>>() {

						@Override
						public Node<Object> adapt(ElementReference source) {
							// Each favorite gets a browsing loader in expandable mode or a leaf
							// loader otherwise.
							NavNodeLoader loader = isExpandable() ? 
									new  ReferenceNodeLoader(RepositoryNavigator.this, getReferenceLabelProvider(NavNodeType.FAVORITE), REF_NODE_COMPARATOR) : new EmptyNavNodeLoader(RepositoryNavigator.this);
							return createReferenceNode(NavNodeType.FAVORITE, source, getReferenceLabelProvider(NavNodeType.FAVORITE), REF_NODE_COMPARATOR, loader);
						}
					});
				}
			});
		
		folder.setIcon(groupIcon);
		return folder;
	}

	/**
	 * Marking nodes are always leaves and sort by their display names through NODE_COMPARATOR.
	 */
	protected NavNode createMarkingsGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.marking.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.marking.group.icon");
		NavNode folder = new NavNode(NavNodeType.MARKINGS, name, NODE_COMPARATOR, new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					List<Marking> markings = RepositoryNavigator.this.remoteService.getMarkings();
					PageIterator<Marking> iter = new PageIteratorImpl<Marking>(markings);
					return new PageIteratorAdapter<Marking, Node<Object>>(iter, new ValueAdapter<Marking, Node<Object>>() {

						@Override
						public Node<Object> adapt(Marking source) {
							return new MarkingNode(source);
						}
					});
				}
			});
		
		folder.setIcon(groupIcon);
		return folder;
	}

	
	/**
	 * Lists only folder favorites in the group; non-folders are kept but marked invisible by
	 * CommonFavoritesProvider.
	 */
	protected NavNode createCommonFavoritesGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.favorite.common.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.favorite.common.group.icon");
		NavNode folder = new NavNode(NavNodeType.COMMON_FAVORITES, name, REF_NODE_COMPARATOR, new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					PageIterator<ElementReference> iter = (PageIterator) new 
								CommonFavoritesProvider(RepositoryNavigator.this.getRemoteService(), ElementReferenceFilter.FOLDERS)
								.getContent(null);
					
					return new PageIteratorAdapter<ElementReference, Node<Object>>(iter, new ValueAdapter<ElementReference, Node<Object>>() {

						@Override
						public Node<Object> adapt(ElementReference source) {
							NavNodeLoader loader = isExpandable() ?
									new ReferenceNodeLoader(RepositoryNavigator.this, getReferenceLabelProvider(NavNodeType.FAVORITE), REF_NODE_COMPARATOR) : new EmptyNavNodeLoader(RepositoryNavigator.this);
							return createReferenceNode(NavNodeType.FAVORITE, source, getReferenceLabelProvider(NavNodeType.FAVORITE), REF_NODE_COMPARATOR, loader);
						}
						});

				}
			});

		folder.setIcon(groupIcon);
		return folder;
	}
	
	/**
	 * Lists common favorites with a query on the "P:faw:favorite" type when the repository defines
	 * it; elements failing the filter are marked invisible instead of dropped, so
	 * ReferenceNode.isVisible turns false and processNode skips them.
	 */
	protected static class CommonFavoritesProvider extends ReferenceContentProvider {
		private RemoteService remoteService;
		private Filter<ElementReference> filter;
		
		public CommonFavoritesProvider(RemoteService remoteService, Filter<ElementReference> filter) {
			this.remoteService = remoteService;
			this.filter = filter;
		}
		
		@Override
		protected PageIterator<ElementReference> doGetContent(List<PropertyType> properties) {
			if (this.remoteService.isTypeAvailable("P:faw:favorite")) {
				final StringBuilder query = new StringBuilder();
				query.append("select * from faw:favorite");
				QueryParameters parameters = new QueryParameters();
				parameters.setLookup(true);
				return new PageIteratorAdapter<ElementReference, ElementReference>(
						this.remoteService.query(query.toString(), parameters), 
						new ValueAdapter<ElementReference, ElementReference>() {

							@Override
							public ElementReference adapt(ElementReference source) {
								if (filter !=  null && source != null) {
									if (!filter.matches(source)) {
										source.setVisible(false);
									}
								}
								return source;
							}
						});
			} else {
				// Without that type in the repository the result is an empty iterator instead of a
				// failing query.
				return new PageIteratorImpl<ElementReference>();
			}
		}
		
	}
	
	/**
	 * Supplies the elements carrying a marking; 300 is passed to getChildren along with the
	 * marking.
	 */
	protected static class MarkingsProvider extends ReferenceContentProvider {
		private RemoteService remoteService;
		private Marking marking;
		
		public MarkingsProvider(RemoteService remoteService, Marking marking) {
			this.remoteService = remoteService;
			this.marking = marking;
		}
		
		@Override
		protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {
			return this.remoteService.getChildren(this.marking, 300);
		}
	}
	
	/**
	 * Supplies the user's favorites of the given types through getFavorites, passing "*" and 300.
	 */
	protected static class MyFavoritesProvider extends ReferenceContentProvider {
		private RemoteService remoteService;
		private FavoriteType[] types;
		
		public MyFavoritesProvider(RemoteService remoteService, FavoriteType[] types) {
			this.remoteService = remoteService;
			this.types = types;
		}
		@Override
		protected PageIterator<ElementReference> doGetContent(List<PropertyType> filter) {
			return new PageIteratorImpl<ElementReference>(this.remoteService.getFavorites("*", 300, this.types));
		}
	}
	
	/**
	 * The sites group is a FilterNode, so typed text narrows the site list sent by the server.
	 */
	protected NavNode createCommonSiteGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.site.common.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.site.common.group.icon");
		FileView fileView = getApplication().getFileView();
		// ImageIcon reports a height of -1 when its image failed to load; the platform folder icon
		// then replaces the resource icon.
		groupIcon = groupIcon.getIconHeight() == -1 ? fileView.getFolderIcon() : groupIcon;
		// Sites sort by the label their site label provider gives them.
		Comparator<Node<Object>> comparator = 
			NodeDataComparator.create(TypeAwareComparator.create(Site.class, new ConfigurableLabelProviderComparator<Site>(getSiteLabelProvider())));
		FilterNode folder = new FilterNode(NavNodeType.COMMON_SITES, name, comparator, new NavNodeLoader(this) {
				
				@Override
				public PageIterator<Node<Object>> fetch(Node<Object> node) {
					// The loader reads the node's current filter and size limit on each fetch, so
					// a reload after typing queries with the new text.
					FilterNode filterNode = (FilterNode) node;
					PageIterator<Site> iter = new PageIteratorImpl<Site>(RepositoryNavigator.this.remoteService.getSites(filterNode.getFilter(), filterNode.getMaxSize()));
					return new PageIteratorAdapter<Site, Node<Object>>(iter, new ValueAdapter<Site, Node<Object>>() {

						@Override
						public Node<Object> adapt(Site source) {
							NavNodeLoader loader = isExpandable() ? 
									new SiteNodeLoader(RepositoryNavigator.this, getReferenceLabelProvider(NavNodeType.SITE), REF_NODE_COMPARATOR) : 
									new EmptyNavNodeLoader(RepositoryNavigator.this);
							return new SiteNode(NavNodeType.SITE, source, loader);
						}
					});
				}
			});
		
		// The "/Sites" path lets the navigate visitor descend into this group toward a site; the
		// search starts unfiltered, capped at 2000 entries, with a 120000 ms (two minute) timeout.
		folder.setObjectPath(new ObjectPath("/Sites"));
		folder.setFilter(null);
		folder.setMaxSize(2000);
		folder.setTimeout(DateUtils.MILLIS_PER_MINUTE * 2);
		folder.setIcon(groupIcon);
		return folder;
	}
	
	/**
	 * Top-level categories come from getCategories with a null path. Every CategoryNode keeps the
	 * context folder so pin can scope its category query, and the repository root is the context
	 * for the top-level group.
	 */
	protected NavNode createCategoryGroup(final FolderReference context) {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.category.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.category.group.icon");
		final Icon categoryIcon = resourceMap.getIcon("indicator.category.icon");
		NavNode folder = new NavNode(NavNodeType.CATEGORIES, name, NODE_COMPARATOR, new NavNodeLoader(this) {
			
			@Override
			public PageIterator<Node<Object>> fetch(Node<Object> node) {
				PageIterator<Category> iter = RepositoryNavigator.this.remoteService.getCategories(null);
				return new PageIteratorAdapter<Category, Node<Object>>(iter, new ValueAdapter<Category, Node<Object>>() {

					@Override
					public Node<Object> adapt(Category source) {
						NavNodeLoader loader = isExpandable() ? 
								new CategoryNodeLoader(RepositoryNavigator.this, categoryIcon, NODE_COMPARATOR, context) : 
								new EmptyNavNodeLoader(RepositoryNavigator.this);
						// Each category gets its own loader in expandable mode so subcategories
						// fetch by path.
						return new CategoryNode(NavNodeType.CATEGORY, source, categoryIcon, NODE_COMPARATOR, loader, context);
					}
				});
			}
		});
		folder.setMaxSize(2000);
		folder.setTimeout(DateUtils.MILLIS_PER_MINUTE * 2);
		folder.setIcon(groupIcon);
		return folder;
	}
	
	/**
	 * Lists the tags of the root element's scope, passing 100 as the limit to getTags; tag nodes
	 * are leaves that only pin a tag search.
	 */
	protected NavNode createTagGroup(final ElementReference root) {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.tag.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.tag.group.icon");
		final Icon tagIcon = resourceMap.getIcon("indicator.tag.icon");
		NavNode folder = new NavNode(NavNodeType.TAGS, name, new NavNodeLoader(this) {
			
			@Override
			public PageIterator<Node<Object>> fetch(Node<Object> node) {
				TagScope scope = RepositoryNavigator.this.remoteService.getTags(root, 100);
				PageIterator<Tag> iter = new PageIteratorImpl<Tag>(scope.getTags());
				return new PageIteratorAdapter<Tag, Node<Object>>(iter, new ValueAdapter<Tag, Node<Object>>() {

					@Override
					public Node<Object> adapt(Tag source) {
						return new TagNode(NavNodeType.TAG, source, tagIcon);
					}
				});
			}
		});
		folder.setMaxSize(2000);
		folder.setTimeout(DateUtils.MILLIS_PER_MINUTE * 2);
		folder.setIcon(groupIcon);
		return folder;
	}
	
	/**
	 * Unlike the other groups, the repository node always gets a ReferenceNodeLoader, so it stays
	 * expandable even when expandable is false.
	 */
	protected NavNode createRepositoryGroup() {
		ResourceMap resourceMap = getResourceMap();
		String name = resourceMap.getString("navigator.repository.group.text");
		Icon groupIcon = resourceMap.getIcon("navigator.repository.group.icon");
		
		ReferenceNode folder = createReferenceNode(NavNodeType.REPOSITORY, this.remoteService.getRoot(), getReferenceLabelProvider(NavNodeType.REPOSITORY), REF_NODE_COMPARATOR);
		folder.setIcon(groupIcon);
		folder.setName(name);
		
		return folder;
	}
	
	protected boolean isOffline() {
		return this.remoteService.isOffline();
	}
	
	/**
	 * Clears the text of a selected FilterNode, which reloads that node's sites unfiltered.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "clearFilterEnabled")
	public void clearFilter() {
		XTree tree = getTree();
		NavNode node = NodeUtils.getNode(tree.getSelectionPath(), NavNode.class);
		if (node instanceof FilterNode) {
			FilterNode filterNode = (FilterNode) node;
			filterNode.resetFilter();
		}
	}
	
	public boolean isClearFilterEnabled() {
		XTree tree = getTree();
		NavNode node = NodeUtils.getNode(tree.getSelectionPath(), NavNode.class);
		return node instanceof FilterNode;
	}
	
	/**
	 * Sites are unflagged through the service and the favorites group is reloaded. References are
	 * unflagged only when personal rather than common, and the local event removes the entry from
	 * the favorites group.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "unflagAsFavoriteEnabled")
	public void unflagAsFavorite() {
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		Site site = NodeUtils.getSite(path);
		if (site != null) {
			this.remoteService.removeFavorite(site);
			refresh(NavNodeType.MY_FAVORITES);
			return;
		}
		ElementReference reference = NodeUtils.getReference(path);
		if (reference != null && reference.isFavorite() && !reference.isCommonFavorite()) {
			reference = this.remoteService.removeFavorite(reference);
			ElementReferenceModifiedEvent event = new ElementReferenceModifiedEvent(this, Modification.UNFAVORITE, reference);
			publishLocalEvent(event);
		}
	}
	
	/**
	 * Offline, or with neither a site nor a reference selected, the action is off; sites ask the
	 * service whether they are favorites, while references use their own flag and the action
	 * context.
	 */
	public boolean isUnflagAsFavoriteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		Site site = NodeUtils.getSite(path);
		if (site != null) {
			if (getActionContext().isDisabled("unflagAsFavorite", null)) {
				return false;
			}
			return this.remoteService.isFavorite(site);
		}
		ElementReference reference = NodeUtils.getReference(path);
		if (reference != null) {
			if (!reference.isFavorite()) {
				return false;
			}
			if (getActionContext().isDisabled("unflagAsFavorite", reference)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Sites are flagged through the service followed by a favorites reload; references return
	 * updated from addFavorite, and the local event adds them to the favorites group.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "flagAsFavoriteEnabled")
	public void flagAsFavorite() {
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		Site site = NodeUtils.getSite(path);
		if (site != null) {
			this.remoteService.addFavorite(site);
			refresh(NavNodeType.MY_FAVORITES);
			return;
		}
		ElementReference reference = NodeUtils.getReference(path);
		if (reference != null) {
			reference = this.remoteService.addFavorite(reference);
			ElementReferenceModifiedEvent event = new ElementReferenceModifiedEvent(this, Modification.FAVORITE, reference);
			publishLocalEvent(event);
		}
	}
	
	/**
	 * Mirrors the unflag check: on only for a site or reference that is not yet a favorite and not
	 * disabled by the action context.
	 */
	public boolean isFlagAsFavoriteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		Site site = NodeUtils.getSite(path);
		if (site != null) {
			if (getActionContext().isDisabled("flagAsFavorite", null)) {
				return false;
			}
			return !this.remoteService.isFavorite(site);
		}
		ElementReference reference = NodeUtils.getReference(path);
		if (reference != null) {
			if (reference.isFavorite()) {
				return false;
			}
			if (getActionContext().isDisabled("flagAsFavorite", reference)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Site references and Site objects open their dashboard page by short name; any other
	 * reference opens through the service.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "openRemoteEnabled")
	public void openRemote() {
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		ElementReference reference = NodeUtils.getReference(path);
		if (reference != null) {
			if (reference instanceof SiteReference) {
				String siteName = reference.getName();
				this.remoteService.openSitePage(siteName, SitePage.DASHBOARD, null);
			} else {
				this.remoteService.open(reference, null);
			}
		} else {
			Site site = NodeUtils.getSite(path);
			if (site != null) {
				this.remoteService.openSitePage(site.getShortName(), SitePage.DASHBOARD, null);
			}
		}
	}
	
	public boolean isOpenRemoteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		ElementReference reference = NodeUtils.getReference(path);
		Site site = NodeUtils.getSite(path);
		// A Site selection has no reference, so the action context is asked with a null reference
		// then.
		if (reference == null && site == null) {
			return false;
		}
		if (getActionContext().isDisabled("openRemote", reference)) {
			return false;
		}
		return true;
	}
	
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "editRemoteEnabled")
	public void editRemote() {
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		ElementReference reference = NodeUtils.getReference(path);
		if (reference == null) {
			return;
		}
		this.remoteService.edit(reference, null);
	}
	
	public boolean isEditRemoteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		ElementReference reference = NodeUtils.getReference(path);
		if (reference == null) {
			return false;
		}
		if (getActionContext().isDisabled("editRemote", reference)) {
			return false;
		}
		// Site folders of type "F:st:site" have no edit page, so the action stays off for them.
		if (Objects.equals(reference.getType(), "F:st:site")) {
			return false;
		}
		return true;
	}
	
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "openWindowEnabled")
	public void openWindow() {
		// Shows the node's data on the "repositoryExplorerPage" of a new window, only while the
		// registry allows another window.
		WindowRegistry registry = getApplication().getWindowRegistry();
		if (!registry.canCreate()) {
			return;
		}
		XTree tree = getTree();
		Node<?> node = NodeUtils.getNode(tree.getSelectionPath());
		if (node != null) {
			registry.create().showPage("repositoryExplorerPage", node.getData());
		}
	}
	
	public boolean isOpenWindowEnabled() {
		if (isOffline()) {
			return false;
		}
		if (!getApplication().getWindowRegistry().canCreate()) {
			return false;
		}
		XTree tree = getTree();
		NavNode node = NodeUtils.getNode(tree.getSelectionPath(), NavNode.class);
		if (node == null) {
			return false;
		}
		Object data = node.getData();
		// Group nodes carry a String and never enable this action; only reference or site rows do.
		return data instanceof ElementReference || data instanceof Site;
	}
	
	/**
	 * Opens one site page for the selected site; isEnabled recomputes the site name on each call,
	 * so a menu built at popup time reflects the current row.
	 */
	protected class SitePageAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private SitePage page;
		private transient EnumLabelProvider labelProvider;
		
		public SitePageAction(SitePage page, ResourceMap resourceMap) {
			this.page = page;
			this.labelProvider = new EnumLabelProvider(resourceMap);
			putValue(NAME, this.labelProvider.getLabel(page));
			putValue(SMALL_ICON, this.labelProvider.getIcon(page));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			XTree tree = getTree();
			String siteName = getSiteName(NodeUtils.getNode(tree.getSelectionPath(), NavNode.class));
			if (siteName != null) {
				remoteService.openSitePage(siteName, this.page, null);
			}
		}
		
		@Override
		public boolean isEnabled() {
			if (!super.isEnabled()) {
				return false;
			}
			XTree tree = getTree();
			String siteName = getSiteName(NodeUtils.getNode(tree.getSelectionPath(), NavNode.class));
			return siteName != null;
		}
	}
	
	/**
	 * Returns the short name for a Site and the name for a SiteReference; any other node, or null,
	 * gives null.
	 */
	protected String getSiteName(NavNode node) {
		if (node != null) {
			Object data = node.getData();
			if (data instanceof Site) {
				return ((Site) data).getShortName();
			}
			if (data instanceof SiteReference) {
				return ((SiteReference) data).getName();
			}
		}
		return null;
	}
	
	public void addLocalTools(JToolBar toolBar) {
		fillLocalToolBar(toolBar);
	}
	
	/**
	 * Tools appear in fixed groups split by separators; a hidden action leaves its slot empty but
	 * the separators remain.
	 */
	protected void fillLocalToolBar(JToolBar toolBar) {
		ActionMap actionMap = getActionMap();
		SwingActionRegistryContext<?> actionContext = getActionContext();
		
		javax.swing.Action action = actionMap.get("flagAsFavorite");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		toolBar.addSeparator();
		
		action = actionMap.get("openRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("editRemote");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		toolBar.addSeparator();
		
		action = actionMap.get("copy");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("cut");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("paste");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		toolBar.addSeparator();
		
		action = actionMap.get("createFolder");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
		action = actionMap.get("delete");
		if (actionContext.isActionVisible(action)) {
			toolBar.add(action);
		}
	}
	
	/**
	 * The menu is filled when it loads rather than when it is created, so the entries follow the
	 * selection current at that time.
	 */
	protected JPopupMenu createTreeContextMenu() {
		return new XDynamicPopupMenu() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void load() {
				fillContextMenu(this);
			}
		};
	}
	
	/**
	 * Fills the popup in fixed sections, leaving named placeholders ("open", "navigate", "copy")
	 * where other code may add entries. Favorite, filter and marking entries appear only when
	 * enabled, while the rest stay visible and grey out.
	 */
	protected void fillContextMenu(XDynamicPopupMenu menu) {
		ActionMap actionMap = getActionMap();
		ResourceMap resourceMap = getResourceMap();
		SwingActionRegistryContext<?> actionContext = getActionContext();
		
		javax.swing.Action action = actionMap.get("openWindow");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		menu.addSeparator();
		
		action = actionMap.get("openRemote");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("editRemote");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		menu.addSeparator();
		ActionSupport.addPlaceholder(menu, "open");
		
		action = actionMap.get("flagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("unflagAsFavorite");
		if (action.isEnabled() && actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		menu.addSeparator();
		ActionSupport.addPlaceholder(menu, "navigate");
		
		action = actionMap.get("copy");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("cut");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("paste");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		menu.addSeparator();
		ActionSupport.addPlaceholder(menu, "copy");
		
		action = actionMap.get("createFolder");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("delete");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		action = actionMap.get("rename");
		if (actionContext.isActionVisible(action)) {
			menu.add(action);
		}
		
		action = actionMap.get("clearFilter");
		if (action.isEnabled() && actionContext.isActionVisible(action)) {
			menu.addSeparator();
			menu.add(action);
		}
		
		// The site submenu is added only if at least one page action passed both checks, so
		// non-site rows get no empty submenu.
		XMenu siteMenu = new XMenu(resourceMap.getString("showSite.Action.text"));
		siteMenu.setToolTipText(resourceMap.getString("showSite.Action.shortDescription"));
		siteMenu.setIcon(resourceMap.getIcon("showSite.Action.icon"));
		action = new SitePageAction(SitePage.MEMBERS, resourceMap);
		if (actionContext.isActionVisible(action) && action.isEnabled()) {
			siteMenu.add(action);
			siteMenu.addSeparator();
		}
		for (SitePage page : SitePage.modules()) {
			action = new SitePageAction(page, resourceMap);
			if (actionContext.isActionVisible(action) && action.isEnabled()) {
				siteMenu.add(action);
			}
		}
		action = new SitePageAction(SitePage.CUSTOMIZE, resourceMap);
		if (actionContext.isActionVisible(action) && action.isEnabled()) {
			siteMenu.addSeparator();
			siteMenu.add(action);
		}
		if (siteMenu.getMenuComponentCount() > 0) {
			menu.add(siteMenu);
		}
		
		action = actionMap.get("createMarking");
		if (action.isEnabled() && actionContext.isActionVisible(action)) {
			menu.addSeparator();
			menu.add(action);
		}
		action = actionMap.get("deleteMarking");
		if (action.isEnabled() && actionContext.isActionVisible(action)) {
			menu.addSeparator();
			menu.add(action);
		}
		
		// With a marking selected, one entry per configured color lets the user recolor it.
		MarkingNode markingNode = NodeUtils.getNode(this.tree.getSelectionPath(), MarkingNode.class);
		if (markingNode != null) {
			menu.addSeparator();
			for (Colors.NamedColor color : this.remoteService.getMarkingColors()) {
				menu.add(new ChangeMarkingColorAction(markingNode, color));
			}
		}
	}
	
	/**
	 * Recolors one marking: stores the new color remotely, sets the marking back on the node, then
	 * fires nodeChanged so the row repaints.
	 */
	protected class ChangeMarkingColorAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private transient MarkingNode node;
		private transient Colors.NamedColor color;
		
		public ChangeMarkingColorAction(MarkingNode node, Colors.NamedColor color) {
			this.node = node;
			this.color = color;
			putValue(NAME, color.getName());
			putValue(SMALL_ICON, MarkingPainter.createIcon(color.getColor()));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Marking marking = this.node.getUserObject();
			marking.updateColor(this.color.getColor());
			remoteService.putMarking(marking);
			this.node.setUserObject(marking);
			getTreeModel().nodeChanged(this.node);
		}
	}
	
	/**
	 * Installs three tags next to each reference row: file and folder counts, a favorite indicator
	 * and marking swatches.
	 */
	protected void installTreeTags(TagControl control) {
		ResourceMap resourceMap = getResourceMap();
		
		// file and folder counts
		control.installTagLabel("", Theme.isDark() ? Colors.DARK_GRAY : Colors.LIGHTER_GRAY, Colors.WHITE, new ElementTagLabelRenderer() {
			@Override
			protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
				// Counts show only for real elements whose "faw:fileCount" is set, as files then
				// folders, for example 12 files and 3 folders gives "12/3".
				if (!reference.isVirtual()) {
					BigInteger fileCount = (BigInteger) reference.getProperty("faw:fileCount");
					BigInteger folderCount = (BigInteger) reference.getProperty("faw:folderCount");
					if (fileCount != null) {
						label.setText(fileCount + "/" + folderCount);
						return true;
					}
				}
				return false;
			}
		});
		
		control.installTagLabel("", resourceMap.getIcon("indicator.favorite.icon"), new ElementTagLabelRenderer() {
			@Override
			protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
				// Personal and common favorites share the same indicator.
				return reference.isFavorite() || reference.isCommonFavorite();
			}
		});
		
		// One painter is shared by every row; each render sets all its fields before use, so no
		// state carries over between rows.
		final MarkingsPainter markingsPainter = new MarkingsPainter(12);
		control.installTagLabel(new ElementTagLabelRenderer() {
			@Override
			protected boolean renderElementReferenceVisible(JComponent taggable, JXLabel label, ElementReference parentReference, ElementReference reference, boolean selected, boolean focused) {
				List<Marking> markings = reference.getMarkings();
				if (markings != null && !markings.isEmpty()) {
					markingsPainter.setPrimary(reference.getMarking());
					markingsPainter.setMarkings(markings);
					markingsPainter.setBorderColor(selected ? Color.WHITE : null);
					label.setBackgroundPainter(markingsPainter);
					// Each marking takes 12 pixels, for example three markings give a 36 by 16
					// label.
					label.setPreferredSize(new Dimension(markings.size() * 12, 16));
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Renders the label through the base class, then wraps it in the tag control; as a StringValue
	 * it gives the NAME label the tree search matches against.
	 */
	protected static class NavNodeCellRenderer extends AbstractLabelProviderTreeCellRenderer<NavNode> implements StringValue {
		private static final long serialVersionUID = 1L;
		private TagControl control = new TagControl(this);
		
		public NavNodeCellRenderer(ConfigurableLabelProvider<NavNode> labelProvider) {
			super(labelProvider);
		}
		
		public TagControl getControl() {
			return this.control;
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return this.control.render(value, sel, hasFocus);
		}
		
		@Override
		protected NavNode convert(Object value) {
			return (NavNode) value;
		}
		
		@Override
		public String getString(Object value) {
			return getLabelProvider().getLabel(convert(value), LabelType.NAME);
		}
	}
	
	/**
	 * Nodes label and draw themselves; the provider only swaps in the loading icon while a
	 * non-leaf node is loading.
	 */
	protected class NavNodeLabelProvider extends AbstractConfigurableLabelProvider<NavNode> {
		private ImageIcon loadingIcon;
		
		public NavNodeLabelProvider() {
			ResourceMap resourceMap = getResourceMap();
			this.loadingIcon = resourceMap.getImageIcon("common.loading.icon");
		}
		
		@Override
		public String getLabel(NavNode node, LabelType type) {
			return node == null ? "" : node.getLabel(type);
		}
		
		@Override
		public Icon getIcon(NavNode node, IconType type, int size) {
			if (node != null && node.isLoading() && !node.isLeaf()) {
				XTree tree = getTree();
				// The observer repaints the loading node as the animated image advances; without
				// it the icon would stay still.
				this.loadingIcon.setImageObserver(new LazyTreeNodeObserver(tree, node));
				return this.loadingIcon;
			}
			return node == null ? null : node.getIcon();
		}
	}

	/**
	 * Never loadable, so NavNode.isLeaf is true and nodes holding this loader show no handle and
	 * fetch nothing.
	 */
	protected static class EmptyNavNodeLoader extends NavNodeLoader {

		public EmptyNavNodeLoader(RepositoryNavigator navigator) {
			super(navigator);
		}

		@Override
		public PageIterator<Node<Object>> fetch(Node<Object> node) {
			return new PageIteratorImpl<Node<Object>>(new ArrayList<Node<Object>>(0));
		}

		@Override
		public boolean loadable(Node<Object> node) {
			return false;
		}
	}
	
	/**
	 * Bridges lazy nodes and the tree model: each load state change becomes nodeStructureChanged
	 * so the tree rebuilds that subtree, and offline no node may load.
	 */
	protected static abstract class NavNodeLoader implements NodeFetcher<Object> {
		private RepositoryNavigator navigator;
		private boolean expand = false;
		
		protected NavNodeLoader(RepositoryNavigator navigator) {
			this.navigator = navigator;
		}
		
		public NavNodeLoader setExpand(boolean expand) {
			this.expand = expand;
			return this;
		}
		
		protected boolean isExpand() {
			return this.expand;
		}
		
		@Override
		public void loaded(Node<Object> node) {
			DefaultTreeModel model = getNavigator().getTreeModel();
			model.nodeStructureChanged(node);
			// With the expand flag set, the node is expanded as soon as its children arrive; only
			// the root loader sets it.
			if (this.expand) {
				TreePath path = new TreePath(model.getPathToRoot(node));
				getNavigator().getTree().expandPath(path);
			}
		}
		
		@Override
		public void loading(Node<Object> node) {
			DefaultTreeModel model = getNavigator().getTreeModel();
			model.nodeStructureChanged(node);
		}
		
		@Override
		public boolean loadable(Node<Object> node) {
			if (getNavigator().isOffline()) {
				return false;
			}
			return true;
		}
		
		public RepositoryNavigator getNavigator() {
			return this.navigator;
		}
	}
	
	/**
	 * Fetches the child folders of a node's folder; documents are never listed here, and nodes
	 * without a folder get an empty result.
	 */
	protected class ReferenceNodeLoader extends NavNodeLoader {
		private Comparator<Node<Object>> comparator;
		private ElementReferenceLabelProvider labelProvider;
		
		public ReferenceNodeLoader(RepositoryNavigator navigator, ElementReferenceLabelProvider labelProvider) {
			this(navigator, labelProvider, null);
		}
		
		public ReferenceNodeLoader(RepositoryNavigator navigator, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator) {
			super(navigator);
			this.labelProvider = labelProvider;
			this.comparator = comparator;
		}
		
		protected Comparator<Node<Object>> getComparator() {
			return this.comparator;
		}
		
		protected ElementReferenceLabelProvider getLabelProvider() {
			return this.labelProvider;
		}
		
		protected FolderReference getReference(Node<Object> node) {
			Object object = node.getUserObject();
			if (object instanceof FolderReference) {
				return (FolderReference) object;
			}
			return null;
		}

		@Override
		public PageIterator<Node<Object>> fetch(Node<Object> node) {
			FolderReference reference = getReference(node);
			if (reference != null) {
				// A site also gets its own category and tag groups, scoped to the site and built
				// as in the root groups, after its folders.
				if (reference instanceof SiteReference) {
					List<Node<Object>> nodes = new ArrayList<Node<Object>>();
					// The folder page is collected into a list so the groups can be appended after
					// it.
					nodes.addAll(PageIteratorSupport.getPageAsList(fetch(reference)));
					if (isVisible(NavNodeType.CATEGORIES.name()) && !isSelection()) {
						nodes.add(createCategoryGroup(reference));
					}
					
					if (isVisible(NavNodeType.TAGS.name()) && !isSelection()) {
						nodes.add(createTagGroup(reference));
					}
					return new PageIteratorImpl<Node<Object>>(nodes);
				} else {
					return fetch(reference);
				}
			} else {
				return new PageIteratorImpl<Node<Object>>();
			}
		}
		
		/**
		 * Children are made by the three-argument createReferenceNode, so they get type
		 * REPOSITORY_NODE and a fresh ReferenceNodeLoader and stay expandable at every depth.
		 */
		public PageIterator<Node<Object>> fetch(FolderReference reference) {
			PageIterator<FolderReference> iter = getNavigator().getRemoteService().getChildFolders(reference);
			return new PageIteratorAdapter<FolderReference, Node<Object>>(iter, new ValueAdapter<FolderReference, Node<Object>>() {
				
				@Override
				public Node<Object> adapt(FolderReference source) {
					return getNavigator().createReferenceNode(source, getLabelProvider(), getComparator());
				}
			});
		}
		
		@Override
		public boolean loadable(Node<Object> node) {
			// Virtual folders have no remote children and stay leaves; nodes without a folder fall
			// back to the offline check.
			FolderReference reference = getReference(node);
			if (reference != null) {
				if (reference instanceof FolderReference) {
					return !reference.isVirtual();
				}
				return false;
			} else {
				return super.loadable(node);
			}
		}
	}
	
	/**
	 * Loads subcategories by path; every child gets a new loader with the same icon, comparator
	 * and context, so the whole category tree shares the scope.
	 */
	protected static class CategoryNodeLoader extends NavNodeLoader {
		private Icon icon;
		private Comparator<Node<Object>> comparator;
		private FolderReference context;
		
		public CategoryNodeLoader(RepositoryNavigator navigator, Icon icon, Comparator<Node<Object>> comparator, FolderReference context) {
			super(navigator);
			this.icon = icon;
			this.comparator = comparator;
			this.context = context;
		}

		@Override
		public PageIterator<Node<Object>> fetch(Node<Object> node) {
			if (node instanceof CategoryNode) {
				ObjectPath path = ((CategoryNode) node).getCategoryPath();
				return fetch(path);
			} else {
				return new EmptyPageIterator<Node<Object>>();
			}
		}
		
		public PageIterator<Node<Object>> fetch(ObjectPath path) {
			PageIterator<Category> iter = getNavigator().getRemoteService().getCategories(path);
			return new PageIteratorAdapter<Category, Node<Object>>(iter, new ValueAdapter<Category, Node<Object>>() {
				
				@Override
				public Node<Object> adapt(Category source) {
					// A fresh loader per child keeps each category's loading independent.
					CategoryNodeLoader loader = new CategoryNodeLoader(getNavigator(), CategoryNodeLoader.this.icon, CategoryNodeLoader.this.comparator, CategoryNodeLoader.this.context);
					return new CategoryNode(NavNodeType.CATEGORY, source, CategoryNodeLoader.this.icon, CategoryNodeLoader.this.comparator, loader, CategoryNodeLoader.this.context);
				}
			});
		}
	}
	
	/**
	 * The overloads differ in what they take; those without a type make REPOSITORY_NODE nodes, so
	 * isRemovable lets remove events drop them.
	 */
	protected ReferenceNode createReferenceNode(ElementReference source, NavNodeType type) {
		return createReferenceNode(source, getReferenceLabelProvider(type), REF_NODE_COMPARATOR);
	}
	
	protected ReferenceNode createReferenceNode(ElementReference source, NavNodeType type, Comparator<Node<Object>> comparator) {
		return createReferenceNode(source, getReferenceLabelProvider(type), comparator);
	}
	
	protected ReferenceNode createReferenceNode(ElementReference source, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator) {
		return createReferenceNode(NavNodeType.REPOSITORY_NODE, source, labelProvider, comparator);
	}
	
	/**
	 * Decorates the reference through the label provider, then builds the default
	 * ReferenceNodeLoader with the same provider and comparator.
	 */
	protected ReferenceNode createReferenceNode(NavNodeType type, ElementReference source, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator) {
		source = labelProvider.decorate(source);
		NavNodeLoader loader = new ReferenceNodeLoader(this, labelProvider, comparator);
		return createReferenceNode(type, source, labelProvider, comparator, loader);
	}
	
	protected ReferenceNode createReferenceNode(NavNodeType type, ElementReference source, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator, NavNodeLoader loader) {
		source = labelProvider.decorate(source);
		return new ReferenceNode(type, source, labelProvider, comparator, loader);
	}
	
	/**
	 * Loads a Site node by looking up the folder behind the site's nodeRef, so ReferenceNodeLoader
	 * lists its folders and adds its category and tag groups.
	 */
	protected class SiteNodeLoader extends ReferenceNodeLoader {
		public SiteNodeLoader(RepositoryNavigator navigator, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator) {
			super(navigator, labelProvider, comparator);
		}
		
		public SiteNodeLoader(RepositoryNavigator navigator, ElementReferenceLabelProvider labelProvider) {
			super(navigator, labelProvider);
		}
		
		@Override
		protected FolderReference getReference(Node<Object> node) {
			Site site = (Site) node.getUserObject();
			return (FolderReference) getNavigator().getRemoteService().getElementReference(site.getNodeRef());
		}
		
		@Override
		public boolean loadable(Node<Object> node) {
			// Site nodes stay expandable whenever the service is online, without
			// ReferenceNodeLoader's virtual-folder check.
			return getNavigator().isOnline();
		}
	}
	
	/**
	 * The names of these constants are what the visibility setting must contain for a group to
	 * appear.
	 */
	protected enum NavNodeType {
		ROOT,
		MY_PINS,
		MY_SITES,
		COMMON_SITES,
		MY_FAVORITES,
		COMMON_FAVORITES,
		MARKINGS,
		MARKING,
		SITE,
		FAVORITE,
		PIN,
		USERHOME,
		REPOSITORY,
		REPOSITORY_NODE,
		CATEGORIES,
		CATEGORY,
		TAGS,
		TAG,
	}
	
	/**
	 * Base lazy node. The type is required, the name overrides the label, and load-on-access is
	 * off, so children load only when an expansion, refresh or filter timer calls reload.
	 */
	protected static class NavNode extends SortableLazyTreeNode<Object> {
		private Icon icon;
		private String name;
		private NavNodeType type;
		private NavNodeLoader loader;
		private ObjectPath objectPath;
		
		public NavNode(final NavNodeType type, Object userObject, Comparator<Node<Object>> comparator, NavNodeLoader loader) {
			super(comparator, null);
			this.type = type;
			Assert.notNull(this.type, "Type is required");
			setUserObject(userObject);
			this.loader = loader;
			
			setLoadOnAccess(false);
		}
		
		public NavNode(NavNodeType type, Object userObject, NavNodeLoader loader) {
			this(type, userObject, null, loader);
		}
		
		public NavNodeType getType() {
			return this.type;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		public Icon getIcon() {
			return this.icon;
		}
		
		public void setIcon(Icon icon) {
			this.icon = icon;
		}
		
		public String getLabel(LabelType type) {
			if (this.name != null) {
				return this.name;
			}
			Object userObject = getUserObject();
			return userObject == null ? "" : userObject.toString();
		}
		
		@Override
		public String toString() {
			return getLabel(LabelType.NAME);
		}
		
		/**
		 * Inserts through the model, so the tree gets an insertion event for each child; new
		 * children go at the end, and a NavNode reporting itself invisible is skipped.
		 */
		protected void processNode(Node<Object> node) {
			if (node == null) {
				return;
			}
			
			if (node instanceof NavNode) {
				if (!((NavNode) node).isVisible()) {
					return;
				}
			}
			getLoader().getNavigator().getTreeModel().insertNodeInto(node, this, getChildCount());
		}
		
		@Override
		protected PageIterator<Node<Object>> fetch() {
			return getLoader().fetch(this);
		}
		
		/**
		 * Only LOADED and LOADING reach the loader; other states do nothing here.
		 */
		@Override
		protected void stateChanged(NodeState state) {
			if (state == NodeState.LOADED) {
				getLoader().loaded(this);
			} else if (state == NodeState.LOADING) {
				getLoader().loading(this);
			}
		}
		
		@Override
		protected boolean canLoad() {
			return getLoader().loadable(this);
		}

		/**
		 * Offline, most loaders refuse to load, so their nodes turn into leaves and the tree hides
		 * their handles.
		 */
		@Override
		public boolean isLeaf() {
			return !canLoad();
		}
		
		protected boolean isVisible() {
			return true;
		}
		
		protected boolean isEditable() {
			return false;
		}

		protected NavNodeLoader getLoader() {
			return this.loader;
		}

		/**
		 * Rejects data the subclass doesn't accept, which keeps a reference node from receiving a
		 * Site or the reverse.
		 */
		public void setData(Object data) {
			if (!isSupportedData(data)) {
				throw new IllegalArgumentException("The type of data is nos supported for this node:" + data);
			}
			super.setData(data);
		}

		protected boolean isSupportedData(Object data) {
			return true;
		}

		public ObjectPath getObjectPath() {
			return this.objectPath;
		}
		
		protected void setObjectPath(ObjectPath objectPath) {
			this.objectPath = objectPath;
		}
		
		@Override
		public NavNode getParent() {
			return (NavNode) super.getParent();
		}
	}

	/**
	 * Never a leaf, so the hidden root keeps showing its groups; its empty object path is the root
	 * of every path the navigate visitor seeks.
	 */
	protected static class RootNode extends NavNode {
		public RootNode(NavNodeLoader loader) {
			super(NavNodeType.ROOT, "ROOT", loader);
			setObjectPath(new ObjectPath());
		}
		
		@Override
		public boolean isLeaf() {
			return false;
		}
		protected boolean isSupportedData(Object data) {
			return true;
		}
	}
	
	/**
	 * Shows one element; folders copy their path into the object path, which the navigate visitor
	 * compares against the target.
	 */
	protected static class ReferenceNode extends NavNode {
		private ElementReferenceLabelProvider labelProvider;
		
		public ReferenceNode(NavNodeType type, ElementReference reference, ElementReferenceLabelProvider labelProvider, NavNodeLoader loader) {
			this(type, reference, labelProvider, null, loader);
		}
		
		public ReferenceNode(NavNodeType type, ElementReference reference, ElementReferenceLabelProvider labelProvider, Comparator<Node<Object>> comparator, NavNodeLoader loader) {
			super(type, reference, comparator, loader);
			this.labelProvider = labelProvider;
			if (reference instanceof FolderReference) {
				setObjectPath(((FolderReference) reference).getPath());
			}
		}
		
		protected ElementReferenceLabelProvider getLabelProvider() {
			return this.labelProvider;
		}
		
		public ElementReference getReference() {
			return (ElementReference) super.getUserObject();
		}
		
		public void setReference(ElementReference reference) {
			setUserObject(reference);
		}
		
		/**
		 * A String arrives when the cell editor commits a name; it is renamed remotely and the
		 * returned reference becomes the user object, so the node never holds the raw text.
		 */
		@Override
		public void setUserObject(Object userObject) {
			if (userObject instanceof String) {
				userObject = rename((String) userObject);
			}
			super.setUserObject(userObject);
		}
		
		/**
		 * Runs the remote rename under a busy indicator on the navigator's root component and
		 * hands back its result.
		 */
		protected ElementReference rename(final String newName) {
			RunnableWithResult<ElementReference> runnable = new RunnableWithResult<ElementReference>() {
				@Override
				protected ElementReference doRun() {
					return renameInternal(newName);
				}
			};
			XBusyIndicator.showWhile(getLoader().getNavigator().getRootComponent(), runnable);
			return runnable.getResult();
		}
		
		protected ElementReference renameInternal(String newName) {
			ElementReference reference = getUserObject();
			// A blank or unchanged name keeps the current reference without a call; otherwise a
			// MODIFY event goes out with the parent's folder.
			if (StringUtils.isNotBlank(newName) && !Objects.equals(newName, reference.getName())) {
				RepositoryNavigator navigator = getLoader().getNavigator();
				reference = navigator.getRemoteService().rename(reference, newName);
				navigator.publishLocalEvent(navigator.createReferenceEvent(ElementReferenceEventType.MODIFY, this, getParent()));
			}
			return reference;
		}

		@Override
		public ElementReference getUserObject() {
			return getReference();
		}

		@Override
		public String getLabel(LabelType type) {
			String name = getName();
			if (name != null) {
				return name;
			}
			ElementReference ref = getUserObject();
			return getLabelProvider().getLabel(ref, type);
		}

		@Override
		public Icon getIcon() {
			Icon icon = super.getIcon();
			if (icon == null) {
				ElementReference ref = getUserObject();
				icon = getLabelProvider().getIcon(ref);
			}
			return icon;
		}

		/**
		 * Only folders can have children here; documents stay leaves even when the loader would
		 * allow loading.
		 */
		@Override
		protected boolean canLoad() {
			ElementReference reference = getReference();
			if ((reference instanceof FolderReference)) {
				return super.canLoad();
			}
			return false;
		}
		
		/**
		 * A node without a reference counts as invisible, like a reference flagged invisible by
		 * CommonFavoritesProvider.
		 */
		@Override
		protected boolean isVisible() {
			if (!super.isVisible()) {
				return false;
			}
			
			ElementReference reference = getReference();
			return reference != null ? reference.isVisible() : false;
		}
		
		/**
		 * Editable only when the reference reports it can be updated, which gates in-place rename.
		 */
		protected boolean isEditable() {
			ElementReference reference = getReference();
			return reference != null ? reference.isUpdatable() : false;
		}

		protected boolean isSupportedData(Object data) {
			return data instanceof ElementReference;
		}
	}
	
	protected static class CategoryNode extends NavNode {
		private FolderReference context;
		
		public CategoryNode(NavNodeType type, Category category, Icon icon, Comparator<Node<Object>> comparator, NavNodeLoader loader, FolderReference context) {
			super(type, category, comparator, loader);
			setIcon(icon);
			setName(category.getName());
			this.context = context;
		}
		
		public FolderReference getContext() {
			return this.context;
		}
		
		@Override
		public Category getUserObject() {
			return (Category) super.getUserObject();
		}
		
		/**
		 * Walks up while user objects are Category values and prepends each name; for category B
		 * under A under the group the result is A/B, since the group's String user object ends the
		 * walk.
		 */
		public ObjectPath getCategoryPath() {
			ObjectPath path = new ObjectPath();
			NavNode node = this;
			while (node != null) {
				Object object = node.getUserObject();
				if (object instanceof Category) {
					path = new ObjectPath(((Category) object).getName()).append(path); 
				} else {
					break;
				}
				node = node.getParent();
			}
			return path;
		}
	}

	/**
	 * A leaf showing a tag; pin turns it into a tag search.
	 */
	protected static class TagNode extends NavNode {
		
		public TagNode(NavNodeType type, Tag tag, Icon icon) {
			super(type, tag, null);
			setIcon(icon);
			setName(tag.getName());
		}
		
		@Override
		public String getLabel(LabelType type) {
			Tag tag = getUserObject();
			// Shows the use count after the name, for example a tag "draft" used 4 times reads
			// "draft (4)".
			return tag.getName() + " (" + tag.getCount() + ")";
		}
		
		@Override
		public Tag getUserObject() {
			return (Tag) super.getUserObject();
		}
		
		@Override
		protected boolean canLoad() {
			return false;
		}
		
		@Override
		public boolean getAllowsChildren() {
			return false;
		}
	}
	
	/**
	 * Collects typed filter text: characters typed within 1.5 seconds of each other are joined,
	 * and when the timer fires the node reloads with the collected text as the server-side filter.
	 */
	protected static class FilterNode extends NavNode {
		private String filter;
		private Timer timer;
		
		public FilterNode(NavNodeType type, Object userObject, Comparator<Node<Object>> comparator, NavNodeLoader fetcher) {
			super(type, userObject, comparator, fetcher);
		}
		
		public FilterNode(NavNodeType type, Object userObject, NavNodeLoader loader) {
			super(type, userObject, loader);
		}
		
		public String getFilter() {
			return this.filter;
		}
		
		public void setFilter(String filter) {
			this.filter = filter;
		}

		@Override
		public void resetFilter() {
			onFilterValue(null);
		}
		
		public void onKey(KeyEvent e) {
			String value = filterKey(e);
			if (value != null) {
				onFilterValue(value);
				e.consume();
			}
		}
		
		/**
		 * Worked case: typing "a" starts the timer with filter "a"; "b" within 1.5 s finds it
		 * running, so the filter becomes "ab" and the timer restarts. Backspace yields "", trimmed
		 * to null, which sets the filter to null and clears it whole.
		 */
		public void onFilterValue(String value) {
			try {
				value = StringUtils.trimToNull(value);
				String oldValue = getFilter();
				// With no new value and no old filter there is nothing to change, so the timer
				// isn't restarted.
				if (value == null && oldValue == null) {
					return;
				}
				Timer timer = getTimer();
				if (timer.isRunning() && value != null) {
					timer.stop();
					getLoader().getNavigator().setFiltering(false);
					StringBuilder sb = new StringBuilder(StringUtils.trimToEmpty(getFilter()));
					sb.append(value);
					setFilter(sb.toString());
				} else {
					setFilter(value);
				}
				
				// The flag tells the searchable to ignore this key, and nodeChanged redraws the
				// label with the filter text.
				getLoader().getNavigator().setFiltering(true);
				timer.start();
				
				getLoader().getNavigator().getTreeModel().nodeChanged(this);
			} finally {
				// Queued after the current key so the search triggered by it still sees the flag;
				// the flag is then cleared even if something above threw.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// ensure that filtering is reset after the search event was performed.
						getLoader().getNavigator().setFiltering(false);
					}
				});
			}
		}

		/**
		 * Backspace maps to "" so it clears the filter. Printable ASCII and "*" are used as typed,
		 * and any other key gives null, which onKey leaves unconsumed.
		 */
		protected String filterKey(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				return "";
			}
			char c = e.getKeyChar();
			if (!CharUtils.isAsciiPrintable(c) && '*' != c) {
				return null;
			}
			return String.valueOf(c);
		}
		
		/**
		 * Created once and not repeating; when it fires, any running load stops, the node expands
		 * and reloads with the current filter.
		 */
		public Timer getTimer() {
			if (this.timer == null) {
				this.timer = new Timer(1500, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						stop();
						TreePath path = getTreePath();
						getLoader().getNavigator().getTree().expandPath(path);
						reload();
					}
				});
				this.timer.setRepeats(false);
			}
			
			return this.timer;
		}
		
		public int getMaxSize() {
			return super.getMaxSize();
		}

		/**
		 * Appends a non-blank filter to the name, for example "Sites (ab)".
		 */
		@Override
		public String getLabel(LabelType type) {
			StringBuilder sb = new StringBuilder(super.getLabel(type));
			if (StringUtils.isNotBlank(getFilter())) {
				sb.append(" (");
				sb.append(getFilter());
				sb.append(")");
			}
			return sb.toString();
		}
	}
	
	/**
	 * Shows a site; its path Sites/shortName sits below the "/Sites" group path, so the navigate
	 * visitor can descend from the group into the site.
	 */
	protected class SiteNode extends NavNode {

		public SiteNode(NavNodeType type, Site userObject, NavNodeLoader loader) {
			super(type, userObject, loader);
			ObjectPath path = new ObjectPath();
			path.append("Sites");
			path.append(userObject.getShortName());
			setObjectPath(path);
		}
		
		@Override
		public Site getUserObject() {
			return (Site) super.getUserObject();
		}

		@Override
		public String getLabel(LabelType type) {
			return getSiteLabelProvider().getLabel(getUserObject(), type);
		}
		
		@Override
		public Icon getIcon() {
			return getSiteLabelProvider().getIcon(getUserObject());
		}
		
		protected boolean isSupportedData(Object data) {
			return data instanceof Site;
		}
	}
	
	/**
	 * A leaf showing a marking, always editable; a committed name is stored remotely, and the icon
	 * is rebuilt whenever new data is set.
	 */
	protected class MarkingNode extends NavNode {
		private Icon icon;
		
		public MarkingNode(Marking marking) {
			super(NavNodeType.MARKING, marking, new EmptyNavNodeLoader(RepositoryNavigator.this));
		}
		
		@Override
		public Marking getUserObject() {
			return (Marking) super.getUserObject();
		}
		
		/**
		 * As in ReferenceNode, a String from the cell editor is turned into a renamed Marking
		 * before it is stored.
		 */
		public void setUserObject(Object userObject) {
			if (userObject instanceof String) {
				userObject = rename((String) userObject);
			}
			super.setUserObject(userObject);
		}
		
		@Override
		public void setData(Object data) {
			Marking marking = (Marking) data;
			if (marking != null) {
				// The icon is cached here so getIcon does not repaint a new swatch on every
				// render.
				this.icon = MarkingPainter.createIcon(marking);
			}
			super.setData(data);
		}
		
		protected Marking rename(final String newName) {
			RunnableWithResult<Marking> runnable = new RunnableWithResult<Marking>() {
				@Override
				protected Marking doRun() {
					Marking marking = MarkingNode.this.getUserObject();
					// A blank or unchanged name changes nothing and skips the remote call.
					if (StringUtils.isNotBlank(newName) && !Objects.equals(newName, marking.getName())) {
						marking.setName(newName);
						RepositoryNavigator navigator = MarkingNode.this.getLoader().getNavigator();
						navigator.getRemoteService().putMarking(marking);
					}
					return marking;
				}
			};
			XBusyIndicator.showWhile(getLoader().getNavigator().getRootComponent(), runnable);
			return runnable.getResult();
		}
		
		@Override
		public String getLabel(LabelType type) {
			return getUserObject().getDisplayName();
		}
		
		@Override
		public Icon getIcon() {
			return this.icon;
		}
		
		protected boolean isSupportedData(Object data) {
			return data instanceof Marking;
		}
		
		protected boolean isEditable() {
			return true;
		}
	}
	
	/**
	 * Skips null events, events this navigator sent (publishLocalEvent has already applied them)
	 * and any event arriving before the tree exists.
	 */
	@Override
	protected void doOnEvent(ApplicationEvent event) {
		if (event == null) {
			return;
		}
		if (event.getSource() == this) {
			return;
		}
		if (!isControlCreated()) {
			return;
		}
		handleEvent(event);
	}

	/**
	 * Dispatches by event type and returns the nodes that were added, removed or updated; refresh
	 * and connection events keep the current root and only reload it if none exists yet.
	 */
	protected Set<NavNode> handleEvent(ApplicationEvent event) {
		if (event == null) {
			return Collections.emptySet();
		}
		if (event instanceof RefreshEvent) {
			refresh(false);
			return Collections.emptySet();
		}
		
		if (event instanceof ConnectionEvent) {
			refresh(false);
			return Collections.emptySet();
		}
		
		// Checked before the plain reference event so favorite changes also update the favorites
		// group.
		if (event instanceof ElementReferenceModifiedEvent) {
			return update((ElementReferenceModifiedEvent) event);
		}
		
		if (event instanceof ElementReferenceEvent) {
			return update((ElementReferenceEvent) event);
		}
		
		if (event instanceof PinFolderEvent) {
			update((PinFolderEvent) event);
			return Collections.emptySet();
		}
		
		if (event instanceof NavigateEvent) {
			navigate((NavigateEvent) event);
			return Collections.emptySet();
		}
		return Collections.emptySet();
	}
	
	/**
	 * Applies the event to this tree first, then publishes it; the echo is later dropped by
	 * doOnEvent because its source is this navigator.
	 */
	protected Set<NavNode> publishLocalEvent(ApplicationEvent event) {
		Set<NavNode> nodes = handleEvent(event);
		publishEvent(event);
		return nodes;
	}

	/**
	 * Only the first navigator in the same window acts, marking the event consumed. The walk runs
	 * on a worker thread because it waits for each node to load, which would block the event
	 * thread, and the explorer page is shown if not already current.
	 */
	protected void navigate(NavigateEvent event) {
		if (!event.isConsumed() && event.isEqualWindow(this)) {
			event.setConsumed(true);
			final RootNode root = (RootNode) getTreeModel().getRoot();
			final ElementReference reference = event.getReference();
			
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(() -> {
				ObjectPath path = NodeUtils.getFolderPath(getRemoteService(), reference);
				if (path != null) {
					root.visit(new ObjectPathVisitor(path));
				}
			});
			// Shutting down after the single task lets the worker thread end once the walk
			// finishes.
			executor.shutdown();
			if (!getWindow().isCurrentPage("repositoryExplorerPage")) {
				getWindow().showPage("repositoryExplorerPage", reference);
			}
		}
	}

	/**
	 * Walks toward a target path, expanding each ancestor and waiting for it to load. The code
	 * returns -1 when the target is selected or the walk fails, 0 after expanding an ancestor, and
	 * 1 for nodes off the path or not NavNodes.
	 */
	protected class ObjectPathVisitor implements NodeVisitor<Object> {
		private ObjectPath path; 
		private Node<Object> node;

		public ObjectPathVisitor(ObjectPath path) {
			this.path = path;
		}

		@Override
		public int visit(Node<Object> node) {
			if (node instanceof NavNode) {
				try {
					return visit((NavNode) node);
				} catch (InvocationTargetException e) {
					return -1;
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the worker thread still sees the
					// interruption.
					Thread.currentThread().interrupt();
					return -1;
				}
			} else {
				return 1;
			}
		}
		
		/**
		 * For target /Sites/x/documentLibrary/a, the "/Sites" group is a prefix, so it is expanded
		 * and awaited, then Sites/x likewise, until a node's path equals the target and gets
		 * selected. Tree calls go through invokeAndWait because this runs off the event thread.
		 */
		protected int visit(NavNode node) throws InvocationTargetException, InterruptedException {
			ObjectPath nodePath = node.getObjectPath();
			if (nodePath != null && nodePath.isRootOf(this.path)) {
				final TreePath treePath = node.getTreePath();
				SwingUtilities.invokeAndWait(() -> getTree().scrollPathToVisible(treePath));
				if (nodePath.equals(this.path)) {
					this.node = node;
					SwingUtilities.invokeAndWait(() -> getTree().setSelectionPath(treePath));
					return -1;
				} else {
					SwingUtilities.invokeAndWait(() -> getTree().expandPath(treePath));
					node.await();
					return 0;
				}
			}
			return 1;
		}

		public Node<Object> getNode() {
			return this.node;
		}
	}
	
	
	/**
	 * Only persistent pin events are recorded; the history listener then reloads the pins group.
	 */
	protected void update(PinFolderEvent event) {
		if (event.isPersistent()) {
			FolderReference reference = event.getReference();
			if (reference != null) {
				this.pins.add(reference);
			}
		}
	}
	
	/**
	 * Acts on every place the element appears, since one folder can sit under several groups. ADD
	 * needs expandable mode and an addable reference under each matching parent; REMOVE and MODIFY
	 * touch every matching node, with runnables set not to publish again.
	 */
	protected Set<NavNode> update(ElementReferenceEvent event) {
		ElementReferenceEventType type = event.getType();
		// The reference passed to the runnables comes from the event resolved through the service;
		// if it resolves to null the event is ignored.
		ElementReference reference = event.getReference(getRemoteService(), true);
		if (reference == null) {
			return Collections.emptySet();
		}
		Set<NavNode> nodes = new LinkedHashSet<>();
		if (type == ElementReferenceEventType.ADD) {
			if (isExpandable() && isAddable(reference)) {
				FolderReference parent = event.getParent();
				Collector<NavNode> parentNodes = findInTree(parent, false, -1);
				for (NavNode parentNode : parentNodes) {
					new AddReferenceNodeRunnable(false, parentNode, reference).get().ifPresent(n -> nodes.add(n));
				}
			}
		} else if (type == ElementReferenceEventType.REMOVE) {
			for (NavNode node : findInTree(reference, false, -1)) {
				new RemoveReferenceNodeRunnable(false, node).get().ifPresent(n -> nodes.add(n));
			}
		} else if (type == ElementReferenceEventType.MODIFY) {
			for (NavNode node : findInTree(reference, false, -1)) {
				new UpdateReferenceNodeRunnable(false, node, reference).get().ifPresent(n -> nodes.add(n));
			}
		}
		return nodes;
	}
	
	protected Set<NavNode> update(ElementReferenceModifiedEvent event) {
		ElementReference reference = event.getReference(getRemoteService(), true);
		if (reference == null) {
			return Collections.emptySet();
		}
		Set<NavNode> nodes = new LinkedHashSet<>();
		Modification mod = event.getModification();
		if (Modification.FAVORITE == mod) {
			// Looks for a single MY_FAVORITES node at depth 1, meaning directly below the root,
			// and then for the reference among that node's children.
			NavNode parentNode = findInTree(NavNodeType.MY_FAVORITES, true, 1).getElement();
			if (parentNode != null) {
				NavNode node = findInTree(parentNode, reference, true, 1).getElement();
				if (node == null) {
					// Added only when missing, so repeated favorite events don't duplicate the
					// entry.
					new AddFavoriteReferenceNodeRunnable(parentNode, reference, NavNodeType.FAVORITE).get().ifPresent(n -> nodes.add(n));
				}
			}
		} else if (Modification.UNFAVORITE == mod) {
			NavNode parentNode = findInTree(NavNodeType.MY_FAVORITES, true, 1).getElement();
			if (parentNode != null) {
				NavNode node = findInTree(parentNode, reference, true, 1).getElement();
				if (node != null) {
					new RemoveFavoriteReferenceNodeRunnable(node).get().ifPresent(n -> nodes.add(n));
				}
			}
		}
		// Every occurrence is then refreshed so its favorite tag matches the new state.
		for (NavNode node : findInTree(reference, false, -1)) {
			new UpdateReferenceNodeRunnable(false, node, reference).get().ifPresent(n -> nodes.add(n));
		}
		return nodes;
	}
	
	/**
	 * The overloads wrap a type or reference in a predicate; a null root means the whole model,
	 * and single stops at the first match.
	 */
	protected Collector<NavNode> findInTree(NavNodeType type, boolean single, int depth) {
		return findInTree(new NavNodeTypePredicate(type), single, depth);
	}
	
	protected Collector<NavNode> findInTree(ElementReference reference, boolean single, int depth) {
		return findInTree(new ReferenceNodePredicate(reference), single, depth);
	}
	
	protected Collector<NavNode> findInTree(NavNode root, ElementReference reference, boolean single, int depth) {
		return findInTree(root, new ReferenceNodePredicate(reference), single, depth);
	}

	protected Collector<NavNode> findInTree(Collector.Predicate<NavNode> predicate, boolean single, int depth) {
		return findInTree(null, predicate, single, depth);
	}
	
	protected Collector<NavNode> findInTree(NavNode root, Collector.Predicate<NavNode> predicate, boolean single, int depth) {
		root = root == null ? (RootNode) getTreeModel().getRoot() : root;
		return Collector.collect(root, predicate, single, depth);
	}
	
	/**
	 * Compares only the id part of the identities, so two references to the same element count as
	 * equal even if other identity parts differ.
	 */
	protected static boolean isEqual(ElementReference lhs, ElementReference rhs) {
		if (lhs == null || rhs == null) {
			return false;
		}
		return lhs.getIdentity().isEqualIdPart(rhs.getIdentity());
	}
	
	/**
	 * Only visible folders that the label provider doesn't hide can become tree nodes, which keeps
	 * documents out of the folder tree.
	 */
	protected boolean isAddable(ElementReference reference) {
		if (reference == null) {
			return false;
		}
		if (!reference.isVisible()) {
			return false;
		}
		if (!(reference instanceof FolderReference)) {
			return false;
		}
		if (getReferenceLabelProvider().isHidden(reference)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only nodes of type REPOSITORY_NODE that have a parent are removed; group-level entries such
	 * as favorites, pins and the home folder stay when their element is removed.
	 */
	protected boolean isRemovable(NavNode node) {
		NavNodeType type = node.getType();
		if (NavNodeType.REPOSITORY_NODE == type) {
			NavNode parentNode = node.getParent();
			if (parentNode != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches nodes by type and visits every node, so the search covers the whole tree.
	 */
	protected static class NavNodeTypePredicate implements Collector.Predicate<NavNode> {
		private NavNodeType type;
		
		public NavNodeTypePredicate(NavNodeType type) {
			this.type = type;
		}

		@Override
		public boolean accept(NavNode element) {
			return element != null ? this.type == element.getType() : false;
		}

		@Override
		public boolean visit(NavNode element) {
			return true;
		}
	}
	
	/**
	 * Matches reference nodes whose reference NodeUtils.isEqual finds equal to the probe; other
	 * node kinds never match.
	 */
	protected static class ReferenceNodePredicate implements Collector.Predicate<NavNode> {
		private ElementReference reference;
		
		public ReferenceNodePredicate(ElementReference reference) {
			this.reference = reference;
		}

		@Override
		public boolean accept(NavNode element) {
			if (element instanceof ReferenceNode) {
				ElementReference probe = ((ReferenceNode) element).getReference();
				if (NodeUtils.isEqual(probe, this.reference)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean visit(NavNode element) {
			return true;
		}
	}

	/**
	 * Adapts the generic tree transfer handler to this navigator: paths map to nodes and
	 * references, the selection comes from the tree, and moves, copies and uploads run as this
	 * class's tasks.
	 */
	protected class NavigatorTransferHandler extends AbstractReferenceTreeTransferHandler {
		private static final long serialVersionUID = 1L;

		public NavigatorTransferHandler(RemoteService remoteService, long maxFileSize) {
			super(remoteService, maxFileSize);
		}
		
		@Override
		protected TreePath getPath(DropLocation dropLocation) {
			JTree.DropLocation dl = (JTree.DropLocation) dropLocation;
			return dl.getPath();
		}
		
		@Override
		protected TreePath getPath(ElementReference reference) {
			// Falls back to a one-node path around a new detached node when the element isn't in
			// the tree, so callers always get a path.
			NavNode node = findInTree(reference, true, -1).getElement();
			if (node == null) {
				return new TreePath(createReferenceNode(reference, null));
			} else {
				return node.getTreePath();
			}
		}
		
		@Override
		protected ElementReference getReference(TreePath path) {
			NavNode node = NodeUtils.getNode(path, NavNode.class);
			Object reference = node.getUserObject();
			return reference instanceof ElementReference ? (ElementReference) reference : null;
		}
		
		@Override
		protected TreePath getSelection(boolean fallbackToRoot) {
			// Always returns the tree selection, so fallbackToRoot has no effect here.
			return getTree().getSelectionPath();
		}
		
		@Override
		protected TreePath[] getSelection() {
			return getTree().getSelectionPaths();
		}
		
		@Override
		protected void retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			executeRetarget(mode, targetPath, sourcePaths);
		}
		
		@Override
		protected void upload(TreePath targetPath, ImportCallback callback, List<File> files) {
			executeUploadFiles(targetPath, files);
			
		}
	}
	
	/**
	 * Starts in-place editing of the selected row; the committed text reaches setUserObject of the
	 * node, which renames remotely.
	 */
	@Action(block=BlockingScope.NONE, enabledProperty="renameEnabled")
	public void rename() {
		TreePath path = getTree().getSelectionPath();
		editNameAtPath(path);
	}
	
	protected void editNameAtPath(TreePath path) {
		if (path != null) {
			getTree().scrollPathToVisible(path);
			getTree().startEditingAtPath(path);
		}
	}
	
	public boolean isRenameEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath path = getTree().getSelectionPath();
		NavNode node = NodeUtils.getNode(path, NavNode.class);
		if (node == null) {
			return false;
		}
		if (!node.isEditable()) {
			return false;
		}
		// Marking nodes carry no reference, so the action context is asked with null for them.
		ElementReference reference = NodeUtils.getReference(node);
		if (getActionContext().isDisabled("rename", reference)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a folder under the selected folder if it allows children. A blank or cancelled name
	 * does nothing, and the local ADD event adds the node when expandable mode allows it.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "createFolderEnabled")
	public void createFolder() {
		TreePath path = getTree().getSelectionPath();
		NavNode parentNode = NodeUtils.getNode(path, NavNode.class);
		FolderReference reference = NodeUtils.getFolderReference(parentNode);
		if (reference != null && reference.isChildrenCreatable()) {
			String folderName = getFolderName();
			if (StringUtils.isNotBlank(folderName)) {
				reference = this.remoteService.createFolder(reference, folderName, RenamingStrategy.NONE);
				publishLocalEvent(createReferenceEvent(ElementReferenceEventType.ADD, reference, parentNode));
			}
		}
	}

	protected String getFolderName() {
		ResourceMap resourceMap = getResourceMap();
		String title  = resourceMap.getString("createFolderDialog.title");
		String message  = resourceMap.getString("createFolderDialog.message");
		// Returns null when the dialog is cancelled, which the blank check above treats as no
		// name.
		return JOptionPane.showInputDialog(
				getRootComponent(), message, title, JOptionPane.PLAIN_MESSAGE);
	}
	
	public boolean isCreateFolderEnabled() {
		if (isOffline()) {
			return false;
		}
		TreePath path = getTree().getSelectionPath();
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return false;
		}
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		if (getActionContext().isDisabled("createFolder", reference)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when nothing is selected or the user declines; otherwise a DeleteTask for the
	 * whole selection.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "deleteEnabled")
	public DeleteTask delete() {
		XTree tree = getTree();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null) {
			return null;
		}
		if (!confirmDelete(paths)) {
			return null;
		}
		return new DeleteTask(paths);
	}
	
	public boolean isDeleteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null) {
			return false;
		}
		// Every selected path must pass; one frozen, undeletable or disabled element turns the
		// action off for all.
		for (TreePath path : paths) {
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null || reference.isFrozen() || !reference.isDeletable()) {
				return false;
			}
			// only delete elements that are selected below their primary parent
			if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
				return false;
			}
			if (getActionContext().isDisabled("delete", reference)) {
				return false;
			}
		}
		// Also handles an empty selection array, which the loop above lets through.
		return ArrayUtils.isNotEmpty(paths);
	}
	
	/**
	 * Reduces the paths to their common ancestors so a child isn't deleted again after its
	 * selected parent. Each delete runs in the background and its REMOVE event is sent through
	 * publish; names of failed items are collected and reported at the end.
	 */
	protected class DeleteTask extends FileMetricsProgressTask<Set<String>> {
		private TreePath[] paths;

		public DeleteTask(TreePath... paths) {
			this.paths = TreeUtil.getCommonAncestors(paths);
		}

		@Override
		protected Set<String> doInBackground() throws Exception {
			Set<String> overallFailed = new HashSet<String>();
			for (final TreePath path : this.paths) {
				NavNode node = NodeUtils.getNode(path, NavNode.class);
				ElementReference reference = NodeUtils.getReference(node);
				if (reference != null) {
					setMessage(reference.getName());
					// The parent is fetched before the delete so the REMOVE event can still name
					// it afterwards.
					final FolderReference parentReference = RepositoryNavigator.this.remoteService.getParent(reference);
					List<String> failed = RepositoryNavigator.this.remoteService.delete(reference);
					if (failed != null) {
						overallFailed.addAll(failed);
					}
					publish(new Runnable[] {
							new Runnable() {
								@Override
								public void run() {
									ElementReferenceEvent event = createReferenceEvent(ElementReferenceEventType.REMOVE, path);
									event.setParent(parentReference);
									publishLocalEvent(event);
								}
							}
					});
				}
			}
			return overallFailed;
		}
		
		@Override
		protected void succeeded(Set<String> result) {
			// A non-empty failure set means a partial delete, so the user is warned; the dialog
			// does not list the failed names.
			if (CollectionUtils.isNotEmpty(result)) {
				ResourceMap resourceMap = RepositoryNavigator.this.getResourceMap();
				String title  = resourceMap.getString("partialDeleteDialog.title");
				String message  = resourceMap.getString("partialDeleteDialog.message");
				JOptionPane.showMessageDialog(RepositoryNavigator.this.getRootComponent(), message, title, JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	protected boolean confirmDelete(TreePath[] paths) {
		ElementReference[] references = NodeUtils.getReferences(paths);
		ResourceMap resourceMap = getResourceMap();
		String title  = resourceMap.getString("confirmDeleteDialog.title");
		String message  = resourceMap.getString("confirmDeleteDialog.message");
		ElementReferenceListView view = ElementReferenceListView.forDialog(message, getReferenceLabelProvider(), references);
		int result = JOptionPane.showConfirmDialog(getRootComponent(), 
				view.getControl(),
				title, 
				JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Creates a marking with a random UUID id and the resource default name and color, stores it,
	 * then adds its node under the selected node and starts editing so the user can name it.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "createMarkingEnabled")
	public void createMarking() {
		NavNode node = NodeUtils.getNode(this.tree.getSelectionPath(), NavNode.class);
		if (node != null) {
			ResourceMap resourceMap = getResourceMap();
			String name  = resourceMap.getString("navigator.marking.new.name");
			Color color  = resourceMap.getColor("navigator.marking.new.color");
			Marking marking = new Marking(UUID.randomUUID().toString(), name, color);
			this.remoteService.putMarking(marking);
			new AddMarkingNodeRunnable(node, marking).run();
		}
	}
	
	/**
	 * Only the MARKINGS group itself enables creation, so new markings always go directly under
	 * it.
	 */
	public boolean isCreateMarkingEnabled() {
		if (isOffline()) {
			return false;
		}
		NavNode node = NodeUtils.getNode(this.tree.getSelectionPath(), NavNode.class);
		if (node == null) {
			return false;
		}
		NavNodeType type = node.getType();
		if (type != NavNodeType.MARKINGS) {
			return false;
		}
		return true;
	}

	/**
	 * Removes the marking remotely only after confirmation, then drops its node from the tree.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "deleteMarkingEnabled")
	public void deleteMarking() {
		MarkingNode node = NodeUtils.getNode(this.tree.getSelectionPath(), MarkingNode.class);
		if (node != null) {
			ResourceMap resourceMap = getResourceMap();
			String title  = resourceMap.getString("confirmDeleteMarkingDialog.title");
			String message  = resourceMap.getString("confirmDeleteMarkingDialog.message");
			int option = JOptionPane.showConfirmDialog(getRootComponent(), message, title, JOptionPane.OK_CANCEL_OPTION);
			if (option == JOptionPane.OK_OPTION) {
				this.remoteService.removeMarking(node.getUserObject());
				new RemoveMarkingNodeRunnable(node).run();
			}
		}
	}
	
	public boolean isDeleteMarkingEnabled() {
		if (isOffline()) {
			return false;
		}
		MarkingNode node = NodeUtils.getNode(this.tree.getSelectionPath(), MarkingNode.class);
		if (node == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Runs the standard Swing copy action with the tree as source, so NavigatorTransferHandler
	 * does the work; cut and paste below work the same way.
	 */
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "copyEnabled")
	public void copy() {
		javax.swing.Action action = TransferHandler.getCopyAction();
		action.actionPerformed(new ActionEvent(getTree(), ActionEvent.ACTION_PERFORMED, null));
	}

	public boolean isCopyEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null) {
			return false;
		}
		for (TreePath path : paths) {
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null || !reference.isCopyable()) {
				return false;
			}
			if (getActionContext().isDisabled("copy", reference)) {
				return false;
			}
		}
		return ArrayUtils.isNotEmpty(paths);
	}

	@Action(block = BlockingScope.APPLICATION, enabledProperty = "cutEnabled")
	public void cut() {
		javax.swing.Action action = TransferHandler.getCutAction();
		action.actionPerformed(new ActionEvent(getTree(), ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * Cut needs every selected element movable and deletable and not frozen, since it removes the
	 * element from its current place.
	 */
	public boolean isCutEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null) {
			return false;
		}
		for (TreePath path : paths) {
			ElementReference reference = NodeUtils.getReference(path);
			if (reference == null || reference.isFrozen() || !reference.isMovable() || !reference.isDeletable()) {
				return false;
			}
			// only move elements that are selected below their primary parent
			if (NodeUtils.isPrimaryParent(path) == Condition.FALSE) {
				return false;
			}
			if (getActionContext().isDisabled("cut", reference)) {
				return false;
			}
		}
		return ArrayUtils.isNotEmpty(paths);
	}
	
	@Action(block = BlockingScope.APPLICATION, enabledProperty = "pasteEnabled")
	public void paste() {
		javax.swing.Action action = TransferHandler.getPasteAction();
		action.actionPerformed(new ActionEvent(getTree(), ActionEvent.ACTION_PERFORMED, null));
	}
	
	/**
	 * Needs a target folder that accepts children and clipboard data in one of three flavors: tree
	 * paths, a file list or element references.
	 */
	public boolean isPasteEnabled() {
		if (isOffline()) {
			return false;
		}
		XTree tree = getTree();
		TreePath path = tree.getSelectionPath();
		FolderReference reference = NodeUtils.getFolderReference(path);
		if (reference == null) {
			return false;
		}
		if (!reference.isChildrenCreatable()) {
			return false;
		}
		if (!ClipboardSupport.isSupported(TreePathReferenceTransfer.flavor) 
				&& !ClipboardSupport.isSupported(DataFlavor.javaFileListFlavor)
				&& !ClipboardSupport.isSupported(ElementReferenceTransfer.flavor)) {
			return false;
		}
		if (getActionContext().isDisabled("paste", reference)) {
			return false;
		}
		return true;
	}

	protected void executeUploadFiles(TreePath targetPath, List<File> files) {
		executeUploadFiles(targetPath, files.toArray(new File[files.size()]));
	}
	
	protected void executeUploadFiles(TreePath targetPath, File... files) {
		executeTask(createUploadTask(targetPath, files));
	}
	
	protected FileMetricsProgressTask<?> createUploadTask(TreePath targetPath, File... files) {
		// Gives null when there is no target or no files, instead of an empty task.
		return targetPath != null && !ArrayUtils.isEmpty(files) ? new UploadTask(targetPath, files) : null;
	}

	protected class UploadTask extends FileMetricsProgressTask<NavNode> {
		private TreePath targetPath;
		private File[] files;
		
		public UploadTask(TreePath targetPath, File... files) {
			this.targetPath = targetPath;
			this.files = files;
		}
		
		@Override
		protected NavNode doInBackground() throws Exception {
			return uploadFilesInBackground(this.targetPath, this.files);
		}
		
		/**
		 * Sizes the progress metrics from all files, then uploads them one by one; the returned
		 * node is the one made for the last file, or null.
		 */
		protected NavNode uploadFilesInBackground(TreePath targetPath, File... files) {
			if (targetPath == null || files == null || files.length == 0) {
				return null;
			}
			setMetrics(FileMetrics.getMetrics(files, getHiddenFileFilter()));
			NavNode parentNode = NodeUtils.getNode(targetPath, NavNode.class);
			NavNode primaryNode = null;
			for (File file : files) {
				primaryNode = uploadFileInBackground(parentNode, file);
			}
			return primaryNode;
		}

		/**
		 * Checks for cancellation before every file and folder, skips files rejected by the
		 * hidden-file filter, and does nothing when the parent node has no folder.
		 */
		protected NavNode uploadFileInBackground(NavNode parentNode, File file) {
			if (isCancelled()) {
				return null;
			}
			
			if (!getHiddenFileFilter().accept(file)) {
				return null;
			}
			FolderReference parentReference = NodeUtils.getFolderReference(parentNode);
			if (parentReference == null) {
				return null;
			}

			NavNode node = null;
			setMessage(file.getName());
			// A folder is created remotely and its contents are then uploaded into it recursively;
			// the new detached node serves as parent so its folder reference is the target.
			if (file.isDirectory()) {
				final FolderReference reference = remoteService.createFolder(parentReference, file.getName(), null);
				node = createReferenceNode(reference, null);
				final ElementReferenceEvent event = createReferenceEvent(ElementReferenceEventType.ADD, node, parentNode);
				// Folder additions go through publishLocalEvent so this tree adds the node;
				// documents are only published, and isAddable rejects non-folders here anyway.
				publishResults(new Runnable[] {
						() -> publishLocalEvent(event)
				});
				File[] files = file.listFiles(getHiddenFileFilter());
				for (int index = 0; index < files.length; index++) {
					uploadFileInBackground(node, files[index]);
				}
			} else {
				final DataSource source = new FileDataSource(file);
				// The task itself is handed to createDocument along with the file data source.
				final DocumentReference reference = remoteService.createDocument(parentReference, source, null, this);
				node =  createReferenceNode(reference, null);
				final ElementReferenceEvent event = createReferenceEvent(ElementReferenceEventType.ADD, node, parentNode);
				publishResults(new Runnable[] {
						() -> publishEvent(event)
				});
			}
			return node;
		}
	}
	
	/**
	 * Runs the move or copy only once the user has confirmed it.
	 */
	protected void executeRetarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
		if (confirmRetarget(mode, targetPath, sourcePaths)) {
			executeTask(createRetargetTask(mode, targetPath, sourcePaths));
		}
	}
	
	/**
	 * Refuses a missing or document target. MOVE asks for confirmation with the target path
	 * shortened in the middle to 100 characters, while COPY proceeds without a dialog.
	 */
	protected boolean confirmRetarget(RetargetMode mode, TreePath targetPath,
			TreePath... sourcePaths) {
		ElementReference target = NodeUtils.getReference(targetPath);
		if (target == null) {
			return false;
		}
		if (target instanceof DocumentReference) {
			return false;
		}
		if (RetargetMode.MOVE == mode) {
			ElementReferenceLabelProvider labelProvider = getReferenceLabelProvider();
			String targetDisplayPath = labelProvider.getDisplayPath(target);
			targetDisplayPath = StringUtils.abbreviateMiddle(targetDisplayPath, "...", 100);
			ElementReference[] sources = NodeUtils.getReferences(sourcePaths);
			ResourceMap resourceMap = getResourceMap();
			String title  = resourceMap.getString("confirmMoveDialog.title");
			String message  = resourceMap.getString("confirmMoveDialog.message", targetDisplayPath);
			ElementReferenceListView view = ElementReferenceListView.forDialog(message, labelProvider, sources);
			int result = JOptionPane.showConfirmDialog(getRootComponent(), 
					view.getControl(),
					title, 
					JOptionPane.OK_CANCEL_OPTION);
			return result == JOptionPane.OK_OPTION;
		}
		return true;
	}
	
	protected RetargetTask createRetargetTask(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
		return new RetargetTask(mode, targetPath, sourcePaths);
	}

	/**
	 * Moves or copies the selected elements into the target folder in the background, sending
	 * REMOVE and ADD events as it goes, then pins the target on success.
	 */
	protected class RetargetTask extends FileMetricsProgressTask<TreePath> {
		private RetargetMode mode;
		private TreePath targetPath;
		private TreePath[] sourcePaths;

		public RetargetTask(RetargetMode mode, TreePath targetPath,
				TreePath[] sourcePaths) {
			this.mode = mode;
			this.targetPath = targetPath;
			this.sourcePaths = sourcePaths;
		}

		@Override
		protected TreePath doInBackground() throws Exception {
			return retarget(this.mode, this.targetPath, this.sourcePaths);
		}
		
		protected TreePath retarget(RetargetMode mode, TreePath targetPath, TreePath... sourcePaths) {
			// Common ancestors keep children from moving separately after their selected parent
			// has already moved them.
			sourcePaths = TreeUtil.getCommonAncestors(sourcePaths);
			NavNode targetNode = NodeUtils.getNode(targetPath, NavNode.class);
			ElementReference targetReference = NodeUtils.getReference(targetNode);
			if (targetReference instanceof FolderReference) {
				FolderReference targetFolder = (FolderReference) targetReference;
				for (TreePath sourcePath : sourcePaths) { 
					sourcePath = findPath(sourcePath);
					// Skips sources that are the target or contain it, since a folder can't be
					// moved or copied into itself.
					if ((sourcePath != null) && !sourcePath.isDescendant(targetPath)) {
						if (isCancelled()) {
							return targetPath;
						}
						FolderReference sourceFolder = NodeUtils.getFolderReference(sourcePath.getParentPath());
						NavNode sourceNode = NodeUtils.getNode(sourcePath, NavNode.class);
						ElementReference sourceReference = NodeUtils.getReference(sourceNode);
						// A source identical to the target folder by id is skipped too.
						if ((targetFolder.getIdentity().isEqualIdPart(sourceReference.getIdentity()))) {
				           continue;
						}
						setMessage(sourceReference.getName());
	                    // Copies send an ADD event under the target for each created element; the
	                    // source node stays.
	                    if (mode == RetargetMode.COPY) {
	                    	List<ElementReference> results = remoteService.copyReference(targetFolder, this, sourceReference);
	                    	for (ElementReference result : results) {
		                    	publish(new Runnable[] {
		                    			() -> publishLocalEvent(createReferenceEvent(ElementReferenceEventType.ADD, result, targetNode))
		                    	});
	                    	}
	                    } else {
	                		Condition primary = sourceReference.isPrimaryParent(sourceFolder);
	                    	List<ElementReference> results = new ArrayList<ElementReference>();
	                		// When the source folder is not the element's primary parent, the
	                		// element is linked into the target and unlinked from the source
	                		// instead of moved.
	                		if (primary == Condition.FALSE) {
	                    		results.addAll(remoteService.addReference(targetFolder, sourceReference));
	                    		if (sourceFolder != null) {
	                    			remoteService.removeReference(sourceFolder, sourceReference);
	                    		}
	                    	} else {
	                    		results.addAll(remoteService.moveReference(targetFolder, sourceReference));
	                    	}
	                    	// Events go out only when the service returned results: first REMOVE
	                    	// for the source node, then an ADD per result under the target node.
	                    	if (!results.isEmpty()) {
	                    		publish(new Runnable[] {
	                    			() -> publishLocalEvent(createReferenceEvent(ElementReferenceEventType.REMOVE, sourceNode, null))
	                    		});
	                        	for (ElementReference result : results) {
			                    	publish(new Runnable[] {
			                    			() -> publishLocalEvent(createReferenceEvent(ElementReferenceEventType.ADD, result, targetNode))
			                    	});
	                        	}
	                    	}
	                    }
					}
				}
			}
			return targetPath;
		}
		
		/**
		 * Earlier moves can change the tree, so a path no longer visible is found again by its
		 * reference; if that fails the stale path is returned unchanged.
		 */
		protected TreePath findPath(TreePath path) {
			if (RepositoryNavigator.this.getTree().isVisible(path)) {
				return path;
			}
			ElementReference reference = NodeUtils.getReference(path);
			if (reference != null) {
				NavNode node = findInTree(reference, true, -1).getElement();
				if (node != null) {
					return node.getTreePath();
				}
			}
			return path;
		}
		
		/**
		 * Pinning the target afterwards shows the moved or copied elements in the content view.
		 */
		@Override
		protected void succeeded(TreePath result) {
			super.succeeded(result);
			pin(result);
		}
	}

	/**
	 * Runs a tree change and publishes its event only when publishing was requested; run is final
	 * so subclasses implement doRun.
	 */
	protected abstract class AbstractPublishingRunnable implements Runnable {
		private boolean publish;

		protected AbstractPublishingRunnable(boolean publish) {
			this.publish = publish;
		}

		@Override
		public final void run() {
			ApplicationEvent event = doRun();
			if (event != null && isPublish()) {
				publishEvent(event);
			}
		}
		
		protected boolean isPublish() {
			return this.publish;
		}
		
		abstract protected ApplicationEvent doRun();
	}
	
	/**
	 * get runs the change and returns the touched node; doRun records the node only when not
	 * publishing, so a publishing runnable returns empty.
	 */
	protected abstract class AbstractNodeRunnable extends AbstractPublishingRunnable implements Supplier<Optional<NavNode>> {
		protected NavNode node;

		protected AbstractNodeRunnable(boolean publish) {
			super(publish);
		}

		@Override
		public Optional<NavNode> get() {
			run();
			return Optional.ofNullable(getNode());
		}
		
		public NavNode getNode() {
			return this.node;
		}
		
		protected void done(NavNode node) {
			this.node = node;
		}
	}
	
	/**
	 * Adds one child under a parent; an existing match found by findNode is reused, so repeated
	 * events don't create duplicates.
	 */
	protected abstract class AbstractAddNodeRunnable<T> extends AbstractNodeRunnable {
		protected NavNode parentNode;
		protected T object;
		
		protected AbstractAddNodeRunnable(boolean publish, TreePath parentPath, T object) {
			this(publish, NodeUtils.getNode(parentPath, NavNode.class), object);
		}
		
		protected AbstractAddNodeRunnable(boolean publish, NavNode parentNode, T object) {
			super(publish);
			this.parentNode = parentNode;
			this.object = object;
		}

		@Override
		protected ApplicationEvent doRun() {
			DefaultTreeModel model = getTreeModel();
			if (this.object == null || parentNode == null) {
				return null;
			}
			NavNode node = findNode(this.parentNode, this.object);
			if (node == null) {
				node = createNode(this.parentNode, this.object);
				if (node != null) {
					// Added directly and announced with nodeStructureChanged, so the tree rebuilds
					// the parent's whole subtree.
					this.parentNode.add(node);
					model.nodeStructureChanged(parentNode);
				}
			}
			if (node != null) {
				if (isPublish()) {
					return createEvent(this.parentNode, node);
				} else {
					done(node);
				}
			}
			return null;
		}
		
		protected NavNode findNode(NavNode parentNode, T object) {
			return null;
		}
		
		protected abstract NavNode createNode(NavNode parentNode, T object);
		
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return null;
		}
	}
	
	/**
	 * Adds a marking node without publishing; done then starts editing its name.
	 */
	protected class AddMarkingNodeRunnable extends AbstractAddNodeRunnable<Marking> {

		public AddMarkingNodeRunnable(NavNode parentNode, Marking object) {
			super(false, parentNode, object);
		}

		@Override
		protected NavNode createNode(NavNode parentNode, Marking object) {
			return new MarkingNode(object);
		}
		
		@Override
		protected void done(NavNode node) {
			super.done(node);
			getTree().startEditingAtPath(node.getTreePath());
		}
	}
	
	protected class RemoveMarkingNodeRunnable extends AbstractRemoveNodeRunnable {

		public RemoveMarkingNodeRunnable(NavNode node) {
			super(false, node);
		}
		
		@Override
		protected boolean removable(NavNode parentNode, NavNode childNode) {
			return true;
		}
	}
	
	/**
	 * Adds a reference node under a parent unless a child already shows the same element; the node
	 * type stays REPOSITORY_NODE, and the set type only picks the label provider.
	 */
	protected class AddReferenceNodeRunnable extends AbstractAddNodeRunnable<ElementReference> {
		private NavNodeType type;
		
		public AddReferenceNodeRunnable(boolean publish, NavNode parentNode, ElementReference object) {
			super(publish, parentNode, object);
		}
		
		public AddReferenceNodeRunnable(boolean publish, TreePath parentPath, ElementReference object) {
			super(publish, parentPath, object);
		}
		
		public void setType(NavNodeType type) {
			this.type = type;
		}
			

		@Override
		protected NavNode findNode(NavNode parentNode, ElementReference object) {
			// Searches only the parent's direct children, depth 1, and stops at the first match.
			return findInTree(parentNode, object, true, 1).getElement();
		}

		@Override
		protected NavNode createNode(NavNode parentNode, ElementReference object) {
			if (!isAddable(object)) {
				return null;
			}
			return createReferenceNode(object, this.type);
		}
		
		@Override
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return createReferenceEvent(ElementReferenceEventType.ADD, childNode, parentNode);
		}
	}
	
	/**
	 * Removes a node from its parent via the model, which fires the removal event; the root or a
	 * detached node is left alone.
	 */
	protected abstract class AbstractRemoveNodeRunnable extends AbstractNodeRunnable {
		protected NavNode node;
		
		protected AbstractRemoveNodeRunnable(boolean publish, TreePath path) {
			this(publish, NodeUtils.getNode(path, NavNode.class));
		}
		
		protected AbstractRemoveNodeRunnable(boolean publish, NavNode node) {
			super(publish);
			this.node = node;
		}
		
		@Override
		protected ApplicationEvent doRun() {
			DefaultTreeModel model = getTreeModel();
			if (this.node == null || this.node.getParent() == null) {
				return null;
			}
			NavNode parentNode = this.node.getParent();
			if (removable(parentNode, this.node)) {
				model.removeNodeFromParent(this.node);
				if (isPublish()) {
					return createEvent(parentNode, this.node);
				} else {
					done(this.node);
				}
			}
			return null;
		}
		
		protected abstract boolean removable(NavNode parentNode, NavNode childNode);
		
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return null;
		}
	}
	
	/**
	 * Removes only what isRemovable permits and can send a REMOVE event naming the parent's
	 * folder.
	 */
	protected class RemoveReferenceNodeRunnable extends AbstractRemoveNodeRunnable {
		public RemoveReferenceNodeRunnable(boolean publish, NavNode node) {
			super(publish, node);
		}
		
		public RemoveReferenceNodeRunnable(boolean publish, TreePath path) {
			super(publish, path);
		}
		
		@Override
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return createReferenceEvent(ElementReferenceEventType.REMOVE, childNode, parentNode);
		}
		
		@Override
		protected boolean removable(NavNode parentNode, NavNode childNode) {
			return RepositoryNavigator.this.isRemovable(childNode);
		}
	}
	
	/**
	 * Adds a favorite under the favorites group without publishing, using the given type for the
	 * label provider.
	 */
	protected class AddFavoriteReferenceNodeRunnable extends AddReferenceNodeRunnable {
		public AddFavoriteReferenceNodeRunnable(NavNode parentNode, ElementReference object, NavNodeType type) {
			super(false, parentNode, object);
			setType(type);
		}
		
		public AddFavoriteReferenceNodeRunnable(TreePath parentPath, ElementReference object, NavNodeType type) {
			super(false, parentPath, object);
			setType(type);
		}
	}
	
	/**
	 * Removes a favorite entry unconditionally and never creates an event.
	 */
	protected class RemoveFavoriteReferenceNodeRunnable extends AbstractRemoveNodeRunnable {
		public RemoveFavoriteReferenceNodeRunnable(NavNode node) {
			super(false, node);
		}
		
		public RemoveFavoriteReferenceNodeRunnable(TreePath path) {
			super(false, path);
		}
		
		@Override
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return null;
		}
		
		@Override
		protected boolean removable(NavNode parentNode, NavNode childNode) {
			return true;
		}
	}
	
	/**
	 * Puts a fresh object into an existing node and repaints it; a node rejecting that data type
	 * is left unchanged.
	 */
	protected abstract class AbstractUpdateNodeRunnable<T> extends AbstractNodeRunnable {
		protected T object;

		protected AbstractUpdateNodeRunnable(boolean publish, TreePath path, T object) {
			this(publish, NodeUtils.getNode(path, NavNode.class), object);
		}
		
		protected AbstractUpdateNodeRunnable(boolean publish, NavNode node, T object) {
			super(publish);
			this.node = node;
			this.object = object;
		}

		@Override
		protected ApplicationEvent doRun() {
			DefaultTreeModel model = getTreeModel();
			if (this.object == null || this.node == null || !supports(this.node, this.object)) {
				return null;
			}
			// The object is not a String, so setUserObject stores it without renaming.
			this.node.setUserObject(this.object);
			model.nodeChanged(this.node);
			if (isPublish()) {
				return createEvent(this.node.getParent(), this.node);
			} else {
				done(this.node);
			}
			return null;
		}
		
		protected boolean supports(NavNode node, T object) {
			if (node.isSupportedData(object)) {
				return true;
			}
			return false;
		}
		
		protected abstract ApplicationEvent createEvent(NavNode parentNode, NavNode childNode);
	}
	
	protected class UpdateReferenceNodeRunnable extends AbstractUpdateNodeRunnable<ElementReference> {
		public UpdateReferenceNodeRunnable(boolean publish, NavNode node, ElementReference object) {
			super(publish, node, object);
		}
		
		public UpdateReferenceNodeRunnable(boolean publish, TreePath path, ElementReference object) {
			super(publish, path, object);
		}
		
		@Override
		protected ApplicationEvent createEvent(NavNode parentNode, NavNode childNode) {
			return createReferenceEvent(ElementReferenceEventType.MODIFY, childNode, parentNode);
		}
	}
	
	/**
	 * The overloads resolve the child node's reference and the parent's folder; with no reference
	 * there is no event, and null is returned.
	 */
	protected ElementReferenceEvent createReferenceEvent(ElementReferenceEventType type, TreePath path) {
		NavNode childNode = NodeUtils.getNode(path, NavNode.class);
		return createReferenceEvent(type, childNode, null);
	}
	
	protected ElementReferenceEvent createReferenceEvent(ElementReferenceEventType type, NavNode childNode, NavNode parentNode) {
		return createReferenceEvent(type, NodeUtils.getReference(childNode), parentNode);
	}
	
	protected ElementReferenceEvent createReferenceEvent(ElementReferenceEventType type, ElementReference reference, NavNode parentNode) {
		if (reference != null) {
			ElementReferenceEvent event = new ElementReferenceEvent(this, type, reference);
			event.setParent(NodeUtils.getFolderReference(parentNode));
			return event;
		}
		return null;
	}
}
