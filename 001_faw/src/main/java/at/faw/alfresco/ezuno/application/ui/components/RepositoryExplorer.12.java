package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.EnablementAction;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagTableCellRenderer;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.PersonSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.table.ByteCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.MimeTypeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.SearchScoreCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.TextCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.TypeCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.properties.AbstractSortablePropertyTreeTableModel;
import at.faw.alfresco.ezuno.application.ui.table.properties.TableProperty;
import at.faw.alfresco.ezuno.application.ui.table.properties.TablePropertySupport;
import at.faw.alfresco.ezuno.application.ui.tree.LazyMutableTreeNode;
import at.faw.alfresco.ezuno.application.ui.tree.SortableLazyTreeNode;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.support.RunnableWithResult;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeDataComparator;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.paging.EmptyPageIterator;
import at.faw.alfresco.ezuno.model.paging.PageFetchTask;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorAdapter;
import at.faw.alfresco.ezuno.model.paging.ValueAdapter;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceComparators;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.LinkType;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.RepositorySupport;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XBusyIndicator;
import at.faw.swing.XTreeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);

    private RemoteService remoteService;

    protected class ModifyNodeRunnable extends AbstractNodeRunnable {
        protected ElementReference reference;

        private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

        public ModifyNodeRunnable(ElementReference reference) {
            this.reference = reference;
        }

        public ModifyNodeRunnable modification(ElementReferenceModifiedEvent.Modification modification) {
            this.modification = modification;
            return this;
        }

        @Override
        protected Node<?> doRun() {
            // Without a reference no event is published and null is returned; otherwise the first
            // node returned by the event listeners, if any, is the result.
            if (reference != null) {
                return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, modification, reference))
                        .stream().findFirst().orElse(null);
            }
            return null;
        }
    }

    protected class SendCommandAction extends EnablementAction {
        private static final long serialVersionUID = 1L;

        private CommandDescriptor descriptor;

        public SendCommandAction(String enabledProperty, String commandName, String... arguments) {
            super(RepositoryExplorer.this, enabledProperty);
            this.descriptor = new CommandDescriptor(commandName);
            descriptor.setArguments(arguments);
            putValue("Name", descriptor.getDescription());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing is sent when the selection has no element reference.
            TreePath path = getSelectionTargetPath(false);
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                execute(descriptor.hasArguments() ? null : reference.getIdentity().getIdPart());
            }
        }

        /**
         * The same descriptor is reused for every selected person; recipient, sender and arguments
         * are overwritten before each send, so each command carries the values of its own
         * recipient. Selecting no person or cancelling the dialog sends nothing.
         */
        protected void execute(String... arguments) {
            PersonSelectionDialog personSelectionDialog = new PersonSelectionDialog(remoteService);
            ListResult<Person> result = personSelectionDialog.show(getRootComponent());

            if (result.isFinished()) {
                List<Person> persons = result.getValue();
                for (Person person : persons) {
                    descriptor.setRecipient(person.getUserName());
                    descriptor.setSender(remoteService.getConnectionState().getUser().getUserName());
                    if (arguments != null) descriptor.setArguments(arguments);
                    sendCommand(descriptor);
                }
            }
        }
    }

    /**
     * Without a remote service the command is logged and dropped rather than failing.
     */
    protected void sendCommand(CommandDescriptor descriptor) {
        if (remoteService == null) {
            logger.warn("Unable to send command cause no remote service is available");
            return;
        }
        remoteService.sendCommand(descriptor);
    }

    @Action(block = Task.BlockingScope.NONE, enabledProperty = "addColumnEnabled")
    public void addColumn() {
        // The column choice is stored in the view state setting so restoreColumns can bring it
        // back.
        TreePath path = getSelectionTargetPath(true);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference != null) {
            RepositoryTreeModel model = getTreeModel();
            if (TablePropertySupport.selectColumns(getRootComponent(), remoteService, model, reference)) {
                XTreeTable table = getTree();
                table.setHorizontalScrollEnabled(true);
                table.createDefaultColumnsFromModel();

                Setting setting = getViewStateSetting();
                TablePropertySupport.saveColumns(table, model, setting);
            }
        }
    }

    public boolean isAddColumnEnabled() {
        return true;
    }

    public void restoreColumns() {
        if (isRestored() || isOffline()) {
            return;
        }
        // The flag is set before loading, so a load that finds no columns or fails is not retried
        // on the next call; the offline check above returns without setting it, so a later call
        // while online can still restore.
        setRestored(true);
        Setting setting = getViewStateSetting();
        RepositoryTreeModel model = getTreeModel();
        if (TablePropertySupport.loadColumns(remoteService, model, setting)) {
            XTreeTable table = getTree();
            table.setHorizontalScrollEnabled(true);
            table.createDefaultColumnsFromModel();
            // Saving right after loading writes the columns back in the form the table now holds.
            TablePropertySupport.saveColumns(table, getTreeModel(), setting);
        }
    }

    @Action(block = Task.BlockingScope.NONE, enabledProperty = "renameEnabled")
    public void rename() {
        TreePath path = getSelectionTargetPath(false);
        editNameAtPath(path);
    }

    protected void editNameAtPath(final TreePath path) {
        if (path != null) {
            // Editing is started later on the event thread so the tree is scrolled to the row
            // before the editor opens on the hierarchical column.
            SwingUtilities.invokeLater(() -> {
                        XTreeTable tree = getTree();
                        int row = tree.getRowForPath(path);
                        int column = tree.getHierarchicalColumn();
                        tree.scrollCellToVisible(row, column);
                        tree.editCellAt(row, column);
                    }
            );
        }
    }

    public boolean isRenameEnabled() {
        if (isOffline()) return false;
        if (isMultiSelection()) return false;

        TreePath path = getSelectionTargetPath(false);
        ElementReference reference = NodeUtils.getReference(path);
        if (reference == null) return false;
        if (!reference.isUpdatable()) return false;
        // A checked-out document cannot be renamed; the action context can still veto the rename
        // for any reference.
        if (reference instanceof DocumentReference) {
            DocumentReference documentReference = (DocumentReference) reference;
            if (documentReference.isCheckedOut()) {
                return false;
            }
        }
        if (getActionContext().isDisabled("rename", reference)) return false;

        return true;
    }

    protected class RepositoryTreeNode extends SortableLazyTreeNode<ElementReference> {
        private ElementReference marker;

        public RepositoryTreeNode() {
            this(null);
        }

        public RepositoryTreeNode(ElementReference userObject) {
            super(NodeDataComparator.create(ElementReferenceComparators.DEFAULT), null);
            setUserObject(userObject);
            // Children are not loaded on access; loading is started explicitly, for example by
            // setRoot for the root node.
            setLoadOnAccess(false);
        }

        public void setMarker(ElementReference marker) {
            this.marker = marker;
        }

        public ElementReference getMarker() {
            return marker;
        }

        /**
         * Values arrive here from the cell editor (see setValueAt for column 0) as well as from
         * code. A null or equal value is ignored; a String is treated as a new name and triggers a
         * remote rename; anything that is not an element reference after that is rejected.
         */
        @Override
        public void setUserObject(Object userObject) {
            if (userObject == null) return;
            if (Objects.equals(userObject, getUserObject())) return;

            if (userObject instanceof String) {
                String newName = (String) userObject;
                userObject = rename(newName);
            }

            if (!(userObject instanceof ElementReference)) {
                throw new IllegalArgumentException("User object has to be an element reference");
            }
            ElementReference reference = (ElementReference) userObject;

            // The stored reference is always the one returned by the label provider, not the one
            // passed in.
            reference = getLabelProvider().decorate(reference);
            userObject = reference;
            super.setUserObject(userObject);
        }

        protected ElementReference rename(final String newName) {
            RunnableWithResult<ElementReference> runnable = new RunnableWithResult<ElementReference>() {
                @Override
                protected ElementReference doRun() {
                    return renameInternal(newName);
                }
            };

            XBusyIndicator.showWhile(getRootComponent(), runnable);
            return runnable.getResult();
        }

        protected ElementReference renameInternal(final String newName) {
            // At this point the user object still holds the reference with the old name.
            ElementReference reference = (ElementReference) getUserObject(); // old name

            // A blank name or an unchanged name makes no remote call and returns the current
            // reference, so the node keeps its value.
            if (StringUtils.isNotBlank(newName) && !Objects.equals(newName, reference.getName())) {
                reference = remoteService.rename(reference, newName);
                // After a remote rename a modification event is published so other views can
                // update the renamed element.
                new ModifyNodeRunnable(reference).run();
            }
            return reference;
        }

        @Override
        public boolean isLeaf() {
            ElementReference reference = (ElementReference) getUserObject();
            if (reference == null) return true;
            if (reference.getLinkType() == LinkType.FOLDER) return false;
            if (reference instanceof FolderReference) return false;
            return true;
        }

        @Override
        protected void processNode(Node<ElementReference> node) {
            // Nodes for which filter returns true are dropped; the others are appended after the
            // current last child.
            if (node == null) return;
            if (!filter(node)) {
                RepositoryTreeModel model = getTreeModel();
                model.insertNodeInto(node, this, getChildCount());
            }
        }

        /**
         * Returns true to hide the node: either the node itself is not visible or the repository
         * does not show its reference.
         */
        protected boolean filter(Node<ElementReference> node) {
            if (node instanceof RepositoryTreeNode) {
                if (!((RepositoryTreeNode) node).isVisible()) {
                    return true;
                }
            }

            ElementReference reference = node.getUserObject();
            if (!remoteService.getRepository().show(reference)) return true;
            return false;
        }

        @Override
        protected PageIterator<Node<ElementReference>> fetch() {
            reloadTemplates();
            ElementReference reference = (ElementReference) getUserObject();
            if (reference != null) {
                PageIterator<ElementReference> iterator = RepositorySupport.getChildren(getRemoteService(),
                        reference,
                        TablePropertySupport.getPropertyTypes(getTreeModel())
                );

                return new PageIteratorAdapter<>(iterator,
                        new ValueAdapter<ElementReference, Node<ElementReference>>() {
                            @Override
                            public Node<ElementReference> adapt(ElementReference source) {
                                RepositoryTreeNode node = new RepositoryTreeNode(source);
                                return node;
                            }
                        });
            } else {
                return new EmptyPageIterator<>();
            }
        }

        protected boolean isVisible() {
            ElementReference reference = (ElementReference) getUserObject();
            if (reference == null) return false;
            return reference.isVisible();
        }

        @Override
        protected void stateChanged(LazyMutableTreeNode.NodeState state) {
            if (state == LazyMutableTreeNode.NodeState.LOADED) {
                RepositoryTreeModel model = getTreeModel();
                model.nodeStructureChanged(this);

                int columnIndex = getTreeModel().getHierarchicalColumn();
                // convertColumnIndexToView gives -1 when the hierarchical column is hidden, in
                // which case no width is adjusted.
                columnIndex = getTree().convertColumnIndexToView(columnIndex);
                if (columnIndex >= 0) {
                    TableColumn column = getTree().getColumnModel().getColumn(columnIndex);

                    // The column is fitted to its content with a minimum of 4 and a maximum of the
                    // smaller of its max width and the control width; for example a max width of
                    // 800 and a control 500 wide allows at most 500.
                    int max = Math.min(column.getMaxWidth(), getControl().getWidth());
                    getTree().adjustColumn(columnIndex, 4, max);
                }

                int count = getChildCount();
                showLoadCount(count);

                // The marker is selected only after the current event finishes and is cleared at
                // once, so later reloads of this node do not select it again.
                ElementReference marker = getMarker();
                if (marker != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            select(RepositoryTreeNode.this, marker);
                        }
                    });

                    setMarker(null);
                }

            } else if (state == LazyMutableTreeNode.NodeState.LOADING) {
                RepositoryTreeModel model = getTreeModel();
                model.nodeStructureChanged(this);
            }
        }

        @Override
        protected void onLoadFailed(Throwable cause) {
            RepositoryExplorer.logger.warn("Failed to load node", cause);
        }

        @Override
        protected void onLoadProcess(PageFetchTask<Node<ElementReference>> task) {
            if (isShowLoadStatus()) {
                long count = task.getResults();
                showLoadCount(count);
            }
        }

        protected void showLoadCount(long count) {
            String message = getResourceMap().getString("statusBar.load.result.count", count);
            updateStatus(message);
        }

        protected ResourceMap getResourceMap() {
            return RepositoryExplorer.this.getResourceMap();
        }

        @Override
        public boolean equals(Object obj) {
            // Two nodes are equal when they hold equal element references according to NodeUtils.
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            RepositoryTreeNode rhs = (RepositoryTreeNode) obj;
            return NodeUtils.isEqual((ElementReference) getUserObject(), rhs.getUserObject());
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * No loading happens while the explorer is offline.
         */
        @Override
        protected boolean canLoad() {
            return !RepositoryExplorer.this.isOffline();
        }

    }

    protected class RepositoryTreeModel extends AbstractSortablePropertyTreeTableModel {
        private static final long serialVersionUID = 1L;

        private transient List<TableProperty> properties;

        private SearchScoreCellRenderer scoreCellRenderer;

        public RepositoryTreeModel(TreeNode root, ResourceMap resourceMap) {
            super(root);
            properties = new ArrayList<>();

            // The first property is the editable name column; setValueAt relies on it being column
            // 0.
            TableProperty p = new TableProperty("this");
            p.setName(resourceMap.getString("elementReference.name"));
            p.setComparator(ElementReferenceComparators.DEFAULT);
            p.setWidth(300);
            p.setEditable(true);
            p.setPropertyClass(String.class);
            properties.add(p);

            p = new TableProperty("this");
            p.setName(resourceMap.getString("elementReference.labels"));
            p.setPropertyClass(ElementReference.class);
            p.setComparator(ElementReferenceComparators.DEFAULT);
            TagTableCellRenderer tagTableCellRenderer = new TagTableCellRenderer();
            installTableTags(tagTableCellRenderer.getControl());

            // The labels column is only visible when tags are installed.
            p.setVisible(tagTableCellRenderer.getControl().hasTags());
            p.setCellRenderer(tagTableCellRenderer);
            properties.add(p);

            p = new TableProperty("type");
            p.setName(resourceMap.getString("elementReference.type"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(new TypeCellRenderer(getRemoteService()));
            properties.add(p);

            p = new TableProperty("cmis:contentStreamMimeType");
            p.setName(resourceMap.getString("elementReference.mimeType"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(new MimeTypeCellRenderer(getRemoteService()));
            properties.add(p);

            p = new TableProperty("modifier");
            p.setName(resourceMap.getString("elementReference.modifier"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
            properties.add(p);

            p = new TableProperty("modifiedDate");
            p.setName(resourceMap.getString("elementReference.modifiedDate"));
            p.setPropertyClass(Calendar.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setWidth(120);
            properties.add(p);

            p = new TableProperty("creator");
            p.setName(resourceMap.getString("elementReference.creator"));
            p.setPropertyClass(String.class);
            p.setComparator(NaturalStringComparator.getNaturalComparator());
            p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
            p.setVisible(false);
            properties.add(p);

            p = new TableProperty("createDate");
            p.setName(resourceMap.getString("elementReference.createDate"));
            p.setPropertyClass(Calendar.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setVisible(false);
            p.setWidth(120);
            properties.add(p);

            p = new TableProperty("size");
            p.setName(resourceMap.getString("elementReference.size"));
            p.setPropertyClass(Long.class);
            p.setComparator(ComparableComparator.getInstance());
            p.setCellRenderer(new ByteCellRenderer());
            p.setVisible(true);
            properties.add(p);

            // The score column starts hidden; its renderer is kept so setRoot can reset it for
            // each new root.
            p = new TableProperty("score");
            p.setName(resourceMap.getString("elementReference.score"));
            p.setPropertyClass(BigDecimal.class);
            p.setComparator(ComparableComparator.getInstance());
            SearchScoreCellRenderer renderer = new SearchScoreCellRenderer();
            p.setCellRenderer(renderer);
            p.setMaxWidth(80);
            p.setVisible(false);
            properties.add(p);

            scoreCellRenderer = renderer;
        }

        @Override
        public List<TableProperty> getProperties() {
            return properties;
        }

        @Override
        protected Object unwrapNode(Object node) {
            // Every node in this model is expected to be a RepositoryTreeNode.
            return ((RepositoryTreeNode) node).getData();
        }

        @Override
        public void setValueAt(Object value, Object node, int column) {
            // Only the name column is editable; the edited value is passed to setUserObject, which
            // renames the element when it is a String.
            if (column == 0) {
                RepositoryTreeNode r = (RepositoryTreeNode) node;
                r.setUserObject(value);
            }
        }

        @Override
        protected Object getPropertyValue(Object object, String propertyName) {
            ElementReference reference = (ElementReference) object;
            return reference.getProperty(propertyName);
        }

        @Override
        public void nodesWereInserted(TreeNode node, int[] childIndices) {
            nodeStructureChanged(node);
        }

        @Override
        protected Comparator<?> createNodeComparator(TableProperty property, SortOrder order) {
            Comparator<?> comparator = property.getComparator();
            // A property without a comparator yields no node comparator; the descending flag is
            // passed to the comparator factory.
            if (comparator != null) {
                return NodeDataComparator.create(ElementReferenceComparators.create(property.getPropertyName(), comparator, order == SortOrder.DESCENDING));
            }
            return null;
        }

        @Override
        protected void onUpdate(TreeNode parent) {
            TreePath path = new TreePath(getPathToRoot(parent));
            // Expanded descendant paths are collected before nodeStructureChanged, because a
            // structure change collapses the descendants of the node and their expanded state
            // would otherwise be lost.
            Enumeration<?> paths = tree.getExpandedDescendants(path);
            nodeStructureChanged(parent);

            // Re-expanding the saved paths must not trigger a refresh of each folder, so
            // refreshOnExpand is switched off here and restored in the finally block even if an
            // expansion throws.
            boolean refreshOnExpand = RepositoryExplorer.this.isRefreshOnExpand();
            try {
                setRefreshOnExpand(false);
                // getExpandedDescendants can return null when nothing below the path was expanded.
                while (paths != null && paths.hasMoreElements()) {
                    path = (TreePath) paths.nextElement();
                    tree.expandPath(path);
                }
            } finally {
                setRefreshOnExpand(refreshOnExpand);
            }
        }

        @Override
        public void setRoot(TreeNode root) {
            // The score renderer is reset before the new root is set, and a lazy root is loaded at
            // once because nodes do not load on access.
            scoreCellRenderer.reset();
            super.setRoot(root);
            if (root instanceof LazyMutableTreeNode) {
                ((LazyMutableTreeNode<?>) root).load();
            }
        }
    }


    private XTreeTable tree;

    /**
     * Starts true; onUpdate switches it off only while re-expanding saved paths.
     */
    private boolean refreshOnExpand = true;

    private boolean reloadTemplates = true;

}
