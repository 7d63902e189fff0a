/*
 * Checks that PageRegistryImpl orders pages by their descriptor's index and takes the primary page
 * as main page. The pages are dynamic proxies of Page that answer getPageDescriptor, so the
 * registry learns nothing about a page except its descriptor.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import at.faw.alfresco.ezuno.application.PageRegistryImpl;
import at.faw.application.ResourceMap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PageDescriptorImplTest {

    private static Page page(String id, int index, boolean primary) {
        PageDescriptorImpl descriptor = new PageDescriptorImpl(id, new ResourceMap(null, null, Collections.emptyList()));
        descriptor.setIndex(index);
        descriptor.setPrimary(primary);
        // Every Page method other than getPageDescriptor returns null from this proxy.
        return (Page) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] { Page.class },
                (proxy, method, args) -> "getPageDescriptor".equals(method.getName()) ? descriptor : null);
    }

    @Test
    void registryOrdersPagesByIndexAndTakesThePrimaryAsMainPage() {
        Page search = page("searchPage", 2, false);
        Page explorer = page("explorerPage", 1, true);
        Page dashboard = page("dashboardPage", 0, false);
        PageRegistryImpl registry = new PageRegistryImpl();
        // The pages are given in index order 2, 1, 0 and must come back keyed by id in index order
        // 0, 1, 2.
        registry.setPageList(new ArrayList<>(Arrays.asList(search, explorer, dashboard)));
        assertEquals(List.of("dashboardPage", "explorerPage", "searchPage"), new ArrayList<>(registry.getPages().keySet()));
        // explorerPage is the main page for being primary, although dashboardPage comes first.
        assertSame(explorer, registry.getMainPage());
    }
}
