/*
 * Checks that a synchronous XLoadingMenu fills itself when selected and refills on each opening
 * without adding duplicates. fetch supplies the items, and process turns each one into a menu
 * item.
 */
package at.faw.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;

import java.util.Arrays;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class XLoadingMenuTest {

    @Test
    void synchronousLoadingMenuFillsOnEveryOpening() {
        XLoadingMenu<String> menu = new XLoadingMenu<String>(false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected PageIterator<String> fetch() {
                return new PageIteratorImpl<String>(Arrays.asList("a", "b"));
            }

            @Override
            protected void process(String item) {
                add(new JMenuItem(item));
            }
        };
        // Selecting opens the menu and loads both items at once, so the count is ready right away.
        menu.setSelected(true);
        assertEquals(2, menu.getItemCount());
        menu.setSelected(false);
        // A second opening still gives two items, so the old items do not pile up.
        menu.setSelected(true);
        assertEquals(2, menu.getItemCount());
    }
}
