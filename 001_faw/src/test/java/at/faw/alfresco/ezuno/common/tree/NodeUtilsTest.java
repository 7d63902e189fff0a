/*
 * Builds small navigator trees of DefaultLazyMutableTreeNode holding folder and document
 * references. It checks NodeUtils' helpers on tree paths: reading a path's reference, finding the
 * nearest folder ancestor, filtering references by type, testing for the primary parent, and
 * finding a node by element across versions. A second test checks how Node.visit reacts to the
 * visitor's return value, and that removing a child detaches it. Folders are built on a
 * QueryResult proxy that answers property lookups, and their node ref is set afterwards for the
 * primary-parent checks.
 */
package at.faw.alfresco.ezuno.common.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import at.faw.alfresco.ezuno.application.ui.tree.DefaultLazyMutableTreeNode;
import at.faw.alfresco.ezuno.model.remote.Condition;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.junit.jupiter.api.Test;

class NodeUtilsTest {

    private static FolderReference folder(String id) {
        // Only the object id and path are known; any other property comes back null.
        Map<String, Object> values = Map.of("cmis:objectId", id, "cmis:path", "/" + id);
        QueryResult result = (QueryResult) Proxy.newProxyInstance(QueryResult.class.getClassLoader(), new Class<?>[] { QueryResult.class },
                (proxy, method, args) -> "getProperties".equals(method.getName()) ? Collections.emptyList()
                        : "getPropertyValueById".equals(method.getName()) ? values.get(args[0]) : null);
        // An anonymous subclass lets setNodeRef run in an initializer block. A document's
        // faw:primaryParent is later compared with this node ref.
        return new FolderReference(result, null) {
            {
                setNodeRef("workspace://SpacesStore/" + id);
            }
        };
    }

    private static Node<ElementReference> node(ElementReference data) {
        // Loading on access is off, so the tree holds only the nodes added by hand.
        DefaultLazyMutableTreeNode<ElementReference> node = new DefaultLazyMutableTreeNode<>(null);
        node.setLoadOnAccess(false);
        node.setUserObject(data);
        return node;
    }

    @Test
    void navigatorSelectionHelpers() {
        FolderReference root = folder("root");
        FolderReference sub = folder("sub");
        ElementReference doc = new ElementReference(new Identity("doc;1.0"));
        // doc's primary parent is root, yet it is added under sub below.
        doc.setProperty("faw:primaryParent", "workspace://SpacesStore/root");
        Node<ElementReference> rootNode = node(root);
        Node<ElementReference> subNode = node(sub);
        Node<ElementReference> docInSub = node(doc);
        Node<ElementReference> docInRoot = node(new ElementReference(new Identity("doc;2.0")));
        docInRoot.getData().setProperty("faw:primaryParent", "workspace://SpacesStore/root");
        rootNode.add(subNode);
        subNode.add(docInSub);
        rootNode.add(docInRoot);

        TreePath docPath = docInSub.getTreePath();
        assertSame(doc, NodeUtils.getReference(docPath));
        // A document's path has no folder reference of its own.
        assertNull(NodeUtils.getFolderReference(docPath));
        // The nearest folder ancestor comes back paired with its tree path.
        assertSame(sub, NodeUtils.getAncestorFolderReference(docPath).getLeft());
        assertEquals(subNode.getTreePath(), NodeUtils.getAncestorFolderReference(docPath).getRight());
        // Only references of the asked type are returned.
        assertArrayEquals(new FolderReference[] { root, sub },
                NodeUtils.getReferences(new TreePath[] { rootNode.getTreePath(), docPath, subNode.getTreePath() }, FolderReference.class));
        // A document filed in two folders can only be deleted or moved below its primary parent.
        assertEquals(Condition.FALSE, NodeUtils.isPrimaryParent(docPath));
        assertEquals(Condition.TRUE, NodeUtils.isPrimaryParent(docInRoot.getTreePath()));
        assertEquals(Condition.UNDEFINED, NodeUtils.isPrimaryParent(rootNode.getTreePath()));
        // Versions of one element are the same element; the first node found depth first wins.
        assertSame(docInSub, NodeUtils.findNode(rootNode, new ElementReference(new Identity("doc;3.0"))));
        // A reference that matches nothing under subNode gives null.
        assertNull(NodeUtils.findNode(subNode, folder("other")));
    }

    @Test
    void visitCanSkipChildrenOrStop() {
        Node<ElementReference> root = node(folder("root"));
        Node<ElementReference> a = node(folder("a"));
        Node<ElementReference> b = node(folder("b"));
        root.add(a);
        a.add(node(folder("a1")));
        root.add(b);
        b.add(node(folder("b1")));
        List<String> visited = new ArrayList<>();
        // The visitor returns 1 to skip a node's children, -1 to stop, and 0 to go on. visit
        // passes on the stopping value, here -1.
        int result = root.visit(n -> {
            String id = n.getData().getIdentity().getIdPart();
            visited.add(id);
            return "a".equals(id) ? 1 : "b1".equals(id) ? -1 : 0;
        });
        assertEquals(-1, result);
        // a1 is missing because a skipped its children, and nothing follows b1 because it stopped
        // the walk.
        assertEquals(List.of("root", "a", "b", "b1"), visited);
        root.remove(a);
        // Removal clears the child's parent link as well as the parent's child list.
        assertNull(a.getParent());
        assertEquals(1, root.getChildCount());
    }
}
