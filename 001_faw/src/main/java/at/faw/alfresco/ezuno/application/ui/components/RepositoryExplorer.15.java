package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.AbstractActionRegistryContext;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.ActionApplicationEvent;
import at.faw.alfresco.ezuno.application.events.ConnectionEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.ui.provider.PropertyQueryReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SearchReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.common.tree.NodeVisitor;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.tree.TreePath;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference> {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryExplorer.class);

    /**
     * Each option records whether it can be offered together with an open-with choice; the flag is
     * fixed per constant.
     */
    public static enum OpenOption {

        EDIT(false), OPENINTERNAL(true), OPENLOCAL(true), OPENEXTERNAL(false), QUICKVIEW(true), QUICKEDIT(true), QUICKCHECKOUT(true), CHECKOUT(true), OPENREMOTE(false), EDITREMOTE(
                false), PREVIEW(false), CANCEL(true);

        private boolean openWithSupported;

        private OpenOption(boolean openWithSupported) {
            this.openWithSupported = openWithSupported;
        }

        public boolean isOpenWithSupported() {
            return openWithSupported;
        }
    }

    protected static class Target {

        private File target;
        private File[] targets;
        private String customTargetName;

        /**
         * With an empty or null array, target stays null while targets keeps the given array.
         */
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

        /**
         * A single file is also wrapped as a one-element targets array, so getTargets() is
         * non-null whenever target is.
         */
        public Target(File target, String customTargetName) {
            this.target = target;
            if (target != null) {
                this.targets = new File[] { target };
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

    protected static class OpenOptionRegistry extends AbstractActionRegistryContext<OpenOption, ElementReference> {

        /**
         * Options stay disabled and hidden unless the registry enables them.
         */
        public OpenOptionRegistry() {
            setEnabledByDefault(false);
            setVisibleByDefault(false);
        }

        @Override
        protected String actionToKey(OpenOption action) {
            if (action == null) {
                return null;
            }
            return action.name();
        }

        /**
         * Unknown names and null make valueOf throw; both are logged and mapped to null so callers
         * can skip them.
         */
        protected OpenOption keyToAction(String key) {
            try {
                return OpenOption.valueOf(key);
            } catch (Exception e) {
                logger.error("Unknown open option: {}", key);
            }
            return null;
        }

        @Override
        protected String actionDescriptionToKey(String actionDescription) {
            return actionDescription;
        }

        @Override
        protected String elementToExtension(ElementReference element) {
            if (element == null) {
                return null;
            }
            // The extension is taken after the last dot, e.g. "report.final.docx" gives "docx"; a
            // name without a dot gives an empty string.
            String fileName = element.getName();
            return FilenameUtils.getExtension(fileName);
        }

        /**
         * An empty registry yields every option in declaration order. Otherwise only registered
         * keys that name a known option are returned, in key-set order, so a registry holding only
         * unknown keys yields an empty list.
         */
        protected Collection<OpenOption> getOpenOptions() {
            List<OpenOption> options = new ArrayList<OpenOption>(Arrays.asList(OpenOption.values()));
            Set<String> keys = getRegistry().keySet();
            if (!keys.isEmpty()) {
                options.clear();
                for (String key : keys) {
                    OpenOption option = keyToAction(key);
                    if (option != null) {
                        options.add(option);
                    }
                }
            }
            return options;
        }
    }

    /**
     * The list holds the references returned by the service, not the ones read from the paths.
     * Paths without a reference are skipped, and each change updates the tree at once through a
     * ModifyNodeRunnable.
     */
    protected List<ElementReference> flagWithAspect(TreePath[] paths, String aspect, boolean flag) {
        List<ElementReference> modified = new ArrayList<ElementReference>();
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference != null) {
                if (flag) {
                    reference = getRemoteService().addAspect(reference, aspect);
                } else {
                    reference = getRemoteService().removeAspect(reference, aspect);
                }
                new ModifyNodeRunnable(reference).run();
                modified.add(reference);
            }
        }
        return modified;
    }

    protected boolean flagWithAspectEnabled(TreePath[] paths, String aspect, boolean flag,
            Class<? extends ElementReference> type) {
        return flagWithAspectEnabled(paths, aspect, flag, type, null);
    }

    /**
     * True as soon as one eligible element would change. For example, with flag set and three
     * documents of which one lacks the aspect, the result is true. A path without a reference
     * makes the whole selection ineligible, and offline mode always gives false.
     */
    protected boolean flagWithAspectEnabled(TreePath[] paths, String aspect, boolean flag,
            Class<? extends ElementReference> type, String[] mimeTypes) {
        if (isOffline()) {
            return false;
        }
        for (TreePath path : paths) {
            ElementReference reference = NodeUtils.getReference(path);
            if (reference == null) {
                return false;
            } else if ((type == null || type.isInstance(reference)) && canChangeAspect(reference) && (ArrayUtils.isEmpty(mimeTypes) || hasMimeType(reference, mimeTypes))) {
                if (flag) {
                    if (!hasAspect(reference, aspect)) {
                        return true;
                    }
                } else {
                    if (hasAspect(reference, aspect)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean hasAspect(ElementReference reference, final String aspectId) {
        if (reference == null) {
            return false;
        }
        return reference.hasAspect(aspectId);
    }

    /**
     * Restricted elements, and documents that are checked out or are a private working copy, never
     * have their aspects changed.
     */
    protected boolean canChangeAspect(ElementReference reference) {
        if (reference == null) {
            return false;
        }
        if (reference.isRestricted()) {
            return false;
        }
        if (reference instanceof DocumentReference) {
            DocumentReference docReference = (DocumentReference) reference;
            if (docReference.isCheckedOut() || docReference.isPrivateWorkingCopy()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only documents can match, by exact string comparison; folders and documents without a mime
     * type never do.
     */
    protected boolean hasMimeType(ElementReference reference, final String[] mimeTypes) {
        if (mimeTypes == null) {
            return false;
        }
        if (reference instanceof DocumentReference) {
            String mimeType = ((DocumentReference) reference).getMimeType();
            if (StringUtils.isEmpty(mimeType)) {
                return false;
            } else {
                for (String otherMimeType : mimeTypes) {
                    if (Objects.equals(mimeType, otherMimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void search(SearchContext context) {
        // A context without a resolvable root falls back to a virtual root named after its display
        // name.
        FolderReference reference = context.getRoot(getRemoteService());
        if (reference == null) {
            reference = FolderReference.createVirtualRoot(getRemoteService(),
                    ObjectPath.trimToRoot(context.getDisplayName()));
        }
        reference.setSearchRoot(null);
        SearchReferenceContentProvider provider = new SearchReferenceContentProvider(getRemoteService(), context);
        reference.setContentProvider(provider);
        setRoot(reference, null);
    }

    /**
     * Property queries always get a fresh virtual root.
     */
    public void search(PropertyQuery query) {
        FolderReference reference = FolderReference.createVirtualRoot(getRemoteService(),
                ObjectPath.trimToRoot(query.getDisplayName()));
        reference.setSearchRoot(null);
        PropertyQueryReferenceContentProvider provider = new PropertyQueryReferenceContentProvider(getRemoteService(),
                query);
        reference.setContentProvider(provider);
        setRoot(reference, null);
    }

    public static class RootChangedEvent extends ActionApplicationEvent {

        private static final long serialVersionUID = 1L;

        /**
         * Both references are transient, so only the proposed flag survives serialization.
         */
        private transient FolderReference context;
        private transient ElementReference marker;
        private boolean proposed;

        public RootChangedEvent(EventSource source, FolderReference context, ElementReference marker, boolean proposed) {
            super(source);
            this.context = context;
            this.marker = marker;
            this.proposed = proposed;
        }

        public boolean isProposed() {
            return proposed;
        }

        public FolderReference getContext() {
            return context;
        }

        public ElementReference getMarker() {
            return marker;
        }
    }

    protected abstract class AbstractNodeRunnable implements Runnable {

        private boolean edit;
        private boolean select;

        public AbstractNodeRunnable edit(boolean edit) {
            this.edit = edit;
            return this;
        }

        public AbstractNodeRunnable select(boolean select) {
            this.select = select;
            return this;
        }

        /**
         * Selection is applied before name editing starts, and neither happens when doRun found no
         * node.
         */
        @Override
        public final void run() {
            Node<?> node = doRun();
            if (node != null) {
                TreePath path = node.getTreePath();
                if (select) {
                    selectPath(path, true);
                }
                if (edit) {
                    editNameAtPath(path);
                }
            }
        }

        protected abstract Node<?> doRun();
    }

    protected class ModifyNodeRunnable extends AbstractNodeRunnable {

        protected ElementReference reference;

        /**
         * With the default UNDEFINED modification, children of the node are not refreshed.
         */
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
            if (reference != null) {
                // Only the first node updated by the local handling is used for selection or
                // editing.
                return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, modification,
                        reference)).stream().findFirst().orElse(null);
            }
            return null;
        }
    }

    protected class AddNodeRunnable extends AbstractNodeRunnable {

        private Node<ElementReference> parentNode;

        private Node<?> node;

        public AddNodeRunnable(TreePath parentPath, ElementReference reference) {
            // If the path holds no RepositoryTreeNode, the parent is null and doRun publishes
            // nothing.
            this(NodeUtils.getNode(parentPath, RepositoryTreeNode.class), new RepositoryTreeNode(reference));
        }

        public AddNodeRunnable(Node<ElementReference> parentNode, ElementReference reference) {
            this(parentNode, new RepositoryTreeNode(reference));
        }

        public AddNodeRunnable(Node<ElementReference> parentNode, Node<?> node) {
            this.parentNode = parentNode;
            this.node = node;
        }

        @Override
        protected Node<?> doRun() {
            if (node != null && parentNode != null) {
                return publishLocalEvent(new ElementReferenceEvent(RepositoryExplorer.this,
                        ElementReferenceEvent.ElementReferenceEventType.ADD, NodeUtils.getReference(node), NodeUtils.getFolderReference(
                                parentNode))).stream().findFirst().orElse(null);
            }
            return null;
        }
    }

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
            // Published even when the reference is null.
            publishLocalEvent(new ElementReferenceEvent(RepositoryExplorer.this, ElementReferenceEvent.ElementReferenceEventType.REMOVE,
                    reference));
        }
    }

    /**
     * The event is applied to this tree first so the affected nodes can be returned. doOnEvent
     * ignores events whose source is this component, so the published copy is not applied twice.
     */
    protected List<Node<?>> publishLocalEvent(ApplicationEvent event) {
        List<Node<?>> nodes = handleEvent(event);
        publishEvent(event);
        return nodes;
    }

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

    protected List<Node<?>> handleEvent(ApplicationEvent event) {
        if (event != null && isControlCreated()) {
            if (event instanceof ConnectionEvent) {
                if (isControlCreated()) {
                    refresh(false);
                    ActionSupport.fireActionsChanged(this);
                }
                return Collections.emptyList();
            } else if (event instanceof ElementReferenceEvent) {
                ElementReferenceEvent referenceEvent = (ElementReferenceEvent) event;
                List<Node<?>> nodes = new ArrayList<Node<?>>();
                handleEvent(referenceEvent, node -> nodes.add(node));
                return nodes;
            } else if (event instanceof PinFolderEvent) {
                PinFolderEvent pinEvent = (PinFolderEvent) event;
                // Only the window the pin was meant for changes its root. A reference takes
                // precedence over a path, and the root node is returned even if neither was given.
                if (pinEvent.isEqualWindow(this)) {
                    FolderReference reference = pinEvent.getReference();
                    if (reference != null) {
                        setRoot(reference, null);
                    } else {
                        ObjectPath path = pinEvent.getPath();
                        if (path != null) {
                            setRoot(path);
                        }
                    }
                    return Collections.singletonList(getRootNode());
                }
                return Collections.emptyList();
            } else {
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    protected void handleEvent(ElementReferenceEvent event, Consumer<Node<ElementReference>> consumer) {
        if (event != null && isControlCreated()) {
            new TreeSync(event, consumer).run();
        }
    }

    protected class TreeSync implements NodeVisitor<ElementReference>, Runnable {

        private ElementReference reference;
        private FolderReference parent;
        private ElementReferenceEvent.ElementReferenceEventType type;
        private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;
        private RepositoryTreeModel model;
        private Consumer<Node<ElementReference>> consumer;

        public TreeSync(ElementReferenceEvent event, Consumer<Node<ElementReference>> consumer) {
            // The constructor snapshots the event; type and modification may be changed later
            // during an ADD.
            this.reference = event.getReference(getRemoteService(), true);
            this.parent = event.getParent();
            this.type = event.getType();
            this.model = getTreeModel();
            if (event instanceof ElementReferenceModifiedEvent) {
                this.modification = ((ElementReferenceModifiedEvent) event).getModification();
            }
            this.consumer = consumer;
        }

        @Override
        public void run() {
            Object root = getTreeModel().getRoot();
            if (root instanceof RepositoryTreeNode) {
                ((RepositoryTreeNode) root).visit(this);
            }
        }

        /**
         * Returns -1 once the root was replaced or the node was removed under the expected parent,
         * 1 for the matched parent of an ADD and for nodes whose children are not loaded, and 0
         * otherwise.
         */
        @Override
        public int visit(Node<ElementReference> node) {
            if (node == null) {
                return 0;
            }
            ElementReference other = node.getUserObject();
            if (type == ElementReferenceEvent.ElementReferenceEventType.MODIFY) {
                // Every node equal to the reference is updated and reported, not only the first
                // one.
                if (NodeUtils.isEqual(other, reference)) {
                    TreePath path = node.getTreePath();
                    node.setUserObject(reference);
                    getTreeModel().nodeChanged(node);
                    // Children are reloaded only when they were loaded before and the event says
                    // they changed.
                    if (NodeUtils.isLoaded(node)) {
                        if (ElementReferenceModifiedEvent.Modification.CHILDREN == modification) {
                            refreshChildren(path);
                        }
                    }
                    ActionSupport.fireActionsChanged(RepositoryExplorer.this);
                    consumer.accept(node);
                }
            } else if (type == ElementReferenceEvent.ElementReferenceEventType.REMOVE) {
                if (NodeUtils.isEqual(other, reference)) {
                    Node<ElementReference> parentNode = node.getParent();
                    // Removing the root node replaces the root with the event's parent, or the
                    // default root when no parent is given.
                    if (parentNode == null) {
                        if (parent != null) {
                            setRoot(parent, null);
                        } else {
                            setRoot();
                        }
                        return -1;
                    } else if (parent != null) {
                        // With a parent given, only the copy under that parent is removed; copies
                        // elsewhere stay.
                        if (NodeUtils.isEqual(parentNode.getUserObject(), parent)) {
                            model.removeNodeFromParent(node);
                            consumer.accept(node);
                            return -1;
                        }
                    } else {
                        // Without a parent, every matching node is removed, none is passed to the
                        // consumer, and traversal continues.
                        model.removeNodeFromParent(node);
                    }
                }
            } else if (type == ElementReferenceEvent.ElementReferenceEventType.ADD) {
                if (NodeUtils.isEqual(other, parent)) {
                    // An unloaded parent gets no child inserted here.
                    if (NodeUtils.isLoaded(node)) {
                        Node<ElementReference> child = node.getChild(reference, (a, b) -> NodeUtils.isEqual(a, b));
                        if (child != null) {
                            // An existing child turns the ADD into a children modification of that
                            // child. Type and modification keep these values for the rest of this
                            // run.
                            type = ElementReferenceEvent.ElementReferenceEventType.MODIFY;
                            modification = ElementReferenceModifiedEvent.Modification.CHILDREN;
                            visit(child);
                        } else {
                            RepositoryTreeNode childNode = new RepositoryTreeNode(reference);
                            // New children are inserted at index 0, ahead of the existing ones.
                            model.insertNodeInto(childNode, node, 0);
                            consumer.accept(childNode);
                        }
                    }
                    return 1;
                }
            }
            if (!NodeUtils.isLoaded(node)) {
                return 1;
            }
            return 0;
        }
    }
}
