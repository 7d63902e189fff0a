/*
 * Checks two dashboard helpers. Removing an entry from the file list model must keep a JList's
 * selection on the same entry while indices shift. DashboardLayouts.showNode must hide a split
 * once both of its leaves are hidden.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.faw.alfresco.ezuno.common.store.FileEntry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.junit.jupiter.api.Test;

class ComponentsTest {

    @Test
    void deletingAnEntryKeepsTheNextEntrySelected() {
        FileEntry a = new FileEntry("a", "a.txt", "A", 1L);
        FileEntry b = new FileEntry("b", "b.txt", "B", 2L);
        FileEntry c = new FileEntry("c", "c.txt", "C", 3L);
        FileStoreDashboardComponent.FileListModel model = new FileStoreDashboardComponent.FileListModel();
        model.setEntries(new ArrayList<>(List.of(a, b, c)));
        JList<FileEntry> list = new JList<>(model);
        // Index 2 selects c.
        list.setSelectedIndex(2);

        // b lies before the selection, so c moves from index 2 to 1. The model has to report the
        // removal for the list to shift its selection along.
        model.remove(b);

        assertEquals(2, model.getSize());
        assertEquals(c, list.getSelectedValue());
    }

    @Test
    void hidingBothPanesOfTheTopSplitHidesIt() {
        // built like the pages' layouts, so the split is the top of the model
        MultiSplitLayout.Split split = new MultiSplitLayout.Split(new MultiSplitLayout.Leaf(DashboardLayouts.SOURCE_NODE),
                new MultiSplitLayout.Divider(), new MultiSplitLayout.Leaf(DashboardLayouts.DETAIL_NODE));
        MultiSplitLayout layout = new MultiSplitLayout(split);
        JXMultiSplitPane pane = new JXMultiSplitPane(layout);

        DashboardLayouts.showNode(pane, DashboardLayouts.SOURCE_NODE, false);
        // After this second call no leaf of the split is visible, so the split itself is expected
        // to be hidden.
        DashboardLayouts.showNode(pane, DashboardLayouts.DETAIL_NODE, false);

        assertFalse(split.isVisible());
    }
}
