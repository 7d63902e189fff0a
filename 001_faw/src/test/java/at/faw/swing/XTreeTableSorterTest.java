/*
 * Checks that XTreeTableSorter sorts every level of a tree table's model when a column is toggled.
 * It also checks that earlier keys break ties and that the unsorted state restores insertion
 * order. ItemNode sorts its own children with the given comparator and keeps their insertion order
 * for reset. ItemModel maps column 0 to name and column 1 to size and builds the comparators.
 * toggleSortOrder is called the way header clicks would call it.
 */
package at.faw.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.faw.alfresco.ezuno.application.ui.table.properties.AbstractSortablePropertyTreeTableModel;
import at.faw.alfresco.ezuno.application.ui.table.properties.TableProperty;
import at.faw.alfresco.ezuno.common.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

class XTreeTableSorterTest {

    /** Node that sorts its children in place and restores their original order on reset. */
    static class ItemNode extends DefaultMutableTreeNode implements SortableTreeNode<ItemNode> {
        private static final long serialVersionUID = 1L;
        final long size;
        /**
         * Insertion order, kept so resetSorter can restore it after sorting.
         */
        private final List<TreeNode> unsorted = new ArrayList<>();

        ItemNode(String name, long size, ItemNode... children) {
            super(name);
            this.size = size;
            for (ItemNode child : children) {
                add(child);
                unsorted.add(child);
            }
        }

        @Override public boolean canSort() { return true; }
        /**
         * A node counts as sorted when its children differ from insertion order; a node without
         * children compares as an empty list.
         */
        @Override public boolean isSorted() { return !unsorted.equals(children == null ? List.of() : children); }
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override public void sort(Comparator<ItemNode> sorter) { if (children != null) children.sort((Comparator) sorter); }
        /**
         * Restores insertion order in place.
         */
        @Override public void resetSorter() { if (children != null) { children.clear(); children.addAll(unsorted); } }
        /**
         * Filtering is not supported, so the filter methods do nothing.
         */
        @Override public boolean canFilter() { return false; }
        @Override public boolean isFiltered() { return false; }
        @Override public void filter(Filter<ItemNode> filter) { }
        @Override public void resetFilter() { }
    }

    static class ItemModel extends AbstractSortablePropertyTreeTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * The list order fixes the columns: name is column 0, size is column 1.
         */
        private final List<TableProperty> properties = new ArrayList<>(
                List.of(new TableProperty("name"), new TableProperty("size")));

        ItemModel(TreeNode root) {
            super(root);
        }

        @Override
        protected List<TableProperty> getProperties() {
            return properties;
        }

        @Override
        protected Comparator<?> createNodeComparator(TableProperty property, SortOrder order) {
            // name compares the user object strings; any other property compares size.
            Comparator<ItemNode> comparator = "name".equals(property.getPropertyName())
                    ? Comparator.comparing(node -> (String) node.getUserObject())
                    : Comparator.comparingLong(node -> node.size);
            return order == SortOrder.DESCENDING ? comparator.reversed() : comparator;
        }
    }

    private static String names(TreeNode node) {
        return Collections.list(node.children()).stream()
                .map(child -> (String) ((ItemNode) child).getUserObject()).collect(Collectors.joining(" "));
    }

    @Test
    void headerClicksCycleTheSortOfEveryLevelOfTheModel() {
        // Sizes: c 3, a 7, folder b 1; inside b, y 5 and x 9.
        ItemNode folder = new ItemNode("b", 1, new ItemNode("y", 5), new ItemNode("x", 9));
        ItemNode root = new ItemNode("root", 0, new ItemNode("c", 3), new ItemNode("a", 7), folder);
        XTreeTable table = new XTreeTable(new ItemModel(root));
        table.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
        XTreeTableSorter sorter = new XTreeTableSorter(table);
        table.setRowSorter(sorter);

        // The first toggle sorts by name ascending at both levels: the root's children become a b
        // c and the folder's become x y.
        sorter.toggleSortOrder(0);
        assertEquals("a b c", names(root));
        assertEquals("x y", names(folder));
        // The second toggle on the same column switches to descending.
        sorter.toggleSortOrder(0);
        assertEquals("c b a", names(root));

        // another column becomes the primary key, the former one breaks ties
        sorter.toggleSortOrder(1);
        assertEquals(List.of(new SortKey(1, SortOrder.ASCENDING), new SortKey(0, SortOrder.DESCENDING)),
                table.getRowSorter().getSortKeys());
        // By size ascending: b 1, c 3, a 7 at the root, and y 5, x 9 in the folder.
        assertEquals("b c a", names(root));
        assertEquals("y x", names(folder));

        // descending, then unsorted: all keys go and the original order returns
        sorter.toggleSortOrder(1);
        // By size descending: a 7, c 3, b 1.
        assertEquals("a c b", names(root));
        sorter.toggleSortOrder(1);
        assertEquals(List.of(), sorter.getSortKeys());
        // Insertion order returns: c a b at the root, y x in the folder.
        assertEquals("c a b", names(root));
        assertEquals("y x", names(folder));
        // Sorting hides no rows: the view's row count equals the model's.
        assertEquals(table.getModel().getRowCount(), table.getRowCount());
    }
}
