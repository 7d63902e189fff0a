/*
 * Lets the user pick a template from the remote service, either by text search across the
 * configured scopes or by browsing folders. Choosing a folder in the list stores it in directory
 * and triggers a reload. loadSourceElements then lists that folder's children under a ".." entry
 * and clears directory, so the next load is a search again. root serves as the ".." entry for a
 * folder without a parent; loading with root as the directory falls through to the top-level
 * query.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.TemplateLabelProvider;
import at.faw.alfresco.ezuno.model.template.AdaptableTemplate;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateImpl;
import at.faw.alfresco.ezuno.model.template.TemplateQuery;
import at.faw.alfresco.ezuno.model.template.TemplateScope;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.Task;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class TemplateSelectionDialog extends AbstractSelectionDialog<Template> {
    private RemoteService remoteService;
    private TemplateScope scopes[];
    private Template directory;
    private Template root = new TemplateImpl("..");

    public TemplateSelectionDialog(RemoteService remoteService, TemplateScope scopes[]) {
	super();
	this.remoteService = remoteService;
	this.scopes = scopes;
	// Moving elements is turned off for this dialog.
	setMoveEnabled(false);
    }

    @Override
    protected void onControlCreated() {
	super.onControlCreated();
	getControl().setPreferredSize(new Dimension(600, 350));
	// An empty search runs as soon as the control exists, so the dialog opens with the
	// non-recursive top-level list.
	searchNow("");
    }

    @Override
    protected List<Template> loadSourceElements(String search) {
	// The field is read into a local so that the finally block can clear it while the snapshot is
	// still in use.
	Template directory = this.directory;
	if (directory != null) {
	    try {
		if (root != directory) {
		    // The result is copied into a new list so that the back entry can be inserted at index
		    // 0.
		    List<Template> templates = new ArrayList<Template>(remoteService.getTemplates(directory));
		    Template parent = directory.getParent();
		    // A parent is wrapped in a BackTemplate, so choosing ".." browses to it; a top-level
		    // folder gets root, which leads back to the search results.
		    if (parent != null) {
			templates.add(0, new BackTemplate(parent));
		    } else {
			templates.add(0, root);
		    }
		    return templates;
		}
	    } finally {
		// directory is cleared even if the remote call throws, so a failed browse does not affect
		// later searches.
		this.directory = null;
	    }
	}
	TemplateQuery query = new TemplateQuery();
	// A blank or null search gives a non-recursive listing; "" lists the top level, while "abc"
	// searches recursively.
	query.setRecursive(!StringUtils.isBlank(search));
	query.setCache(true);
	query.setScopes(scopes);
	query.setText(search);
	return remoteService.getTemplates(query);
    }

    @Override
    protected ListCellRenderer<?> getCellRenderer() {
	return new LabelProviderListCellRenderer<Template>(new TemplateLabelProvider(), BorderFactory.createEmptyBorder(5, 5, 2, 5));
    }

    @Override
    @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "selectEnabled")
    public void select(ActionEvent event) {
	Template template = getSourceList().getSelectedValue();
	if (template == null) {
	    return;
	}
	// A folder opens only when the event comes from the source list itself; events from any other
	// source fall through to the root check and the normal selection.
	if (template.isFolder() && (event.getSource() == getSourceList())) {
	    directory = template;
	    searchNow(null);
	    return;
	}
	// root is never returned as a selection.
	if (template == root) {
	    return;
	}
	super.select(event);
    }

    @Override
    public boolean isSelectEnabled() {
	// On top of the superclass rule, a selected item is also required.
	if (!super.isSelectEnabled()) {
	    return false;
	}
	Template template = getSourceList().getSelectedValue();
	if (template == null) {
	    return false;
	}
	return true;
    }

    /**
     * Shows a wrapped parent folder as "..", with null description, modifier, modification date
     * and version, and a size of -1.
     */
    protected static class BackTemplate extends AdaptableTemplate {
	public BackTemplate(Template template) {
	    super(template);
	}

	@Override
	public String getName() {
	    return "..";
	}

	@Override
	public String getDescription() {
	    return null;
	}

	@Override
	public Date getModified() {
	    return null;
	}

	@Override
	public String getModifier() {
	    return null;
	}

	@Override
	public long getSize() {
	    return -1L;
	}

	@Override
	public String getVersion() {
	    return null;
	}
    }
}
