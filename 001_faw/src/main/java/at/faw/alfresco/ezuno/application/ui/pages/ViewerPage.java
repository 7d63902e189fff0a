/*
 * Full-page viewer that other pages open with a PageInputMap. On show it reads the source page id
 * and the REFERENCE entry, then opens that element with the whole input map as the viewer's
 * parameters. When a source page is known, the viewer's finished callback returns to it. The page
 * has no toolbar.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerListenerAdapter;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.RepositoryViewer;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class ViewerPage extends AbstractPage {

    public static final String PAGE_ID = "viewerPage";
    private RepositoryViewer viewer;
    /**
     * Set from each PageInputMap input. If a later input is not a map, the value from the previous
     * show stays in place.
     */
    private String sourcePageId;

    @Required
    public void setViewer(RepositoryViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected void onAboutToShow() {
        // The input is consumed once and cleared, so showing the page again does not reopen the
        // element.
        Object input = getPageInput();
        setPageInput(null);
        if (input instanceof PageInputMap) {
            PageInputMap pageInput = (PageInputMap)input;
            sourcePageId = pageInput.getSourcePageId();
            ElementReference reference = pageInput.getInput(ElementReference.class, "REFERENCE");
            view(reference, (Map) pageInput.getInput());
        }
    }

    @Override
    protected void onAboutToHide() {
    }

    @Override
    protected JToolBar doCreatePageToolBar() {
        return null;
    }

    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel panel = factory.createPanel(new BorderLayout());
        panel.add(viewer.getControl(), BorderLayout.CENTER);
        viewer.addListener(new ViewerListenerAdapter() {
            @Override
            public void finished() {
                if (sourcePageId != null) {
                    getWindow().showPage(sourcePageId);
                }
            }
        });
        return panel;
    }

    /**
     * Closes earlier documents first, then writes FINISH and LOCATE into the given map, which is
     * the page's input map itself. For example, a source of "searchPage" gives FINISH true and
     * LOCATE false, while a null source gives the reverse.
     */
    protected void view(ElementReference reference, Map<String, Object> parameters) {
        viewer.closeAll();
        boolean finish = sourcePageId != null;
        parameters.put("FINISH", finish);
        parameters.put("LOCATE", !finish);
        viewer.open(reference, parameters);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        register(viewer);
    }

}
