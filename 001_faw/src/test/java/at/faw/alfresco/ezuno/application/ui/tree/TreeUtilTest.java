package at.faw.alfresco.ezuno.application.ui.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class TreeUtilTest {

    @Test
    void selectionIsReducedToItsTopmostPaths() {
        TreePath folder = new TreePath(new Object[] { "root", "a" });
        TreePath inFolder = folder.pathByAddingChild("doc");
        TreePath other = new TreePath(new Object[] { "root", "b" });
        // A delete or move of a folder and its content runs once, on the folder.
        assertArrayEquals(new TreePath[] { folder, other },
                TreeUtil.getCommonAncestors(new TreePath[] { inFolder, folder, other, folder }));
        assertArrayEquals(new TreePath[0], TreeUtil.getCommonAncestors(null));
    }
}
