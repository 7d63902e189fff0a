package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Date;

import javax.swing.Icon;

/**
 * A template to create documents or folders from: a local file ({@link FileTemplate}) or a
 * repository element ({@link ElementReferenceTemplate}), in a public or private scope. A template
 * inside a template folder knows the folder template as its parent.
 */
public abstract class Template {

	private final Template parent;
	private final TemplateScope scope;

	public Template(Template parent, TemplateScope scope) {
		this.parent = parent;
		this.scope = scope;
	}

	/**
	 * @return the folder template this template was found in, null at the top level.
	 */
	public Template getParent() {
		return parent;
	}

	public TemplateScope getScope() {
		return scope;
	}

	public abstract String getId();

	public abstract String getName();

	public abstract String getDescription();

	public abstract String getVersion();

	public abstract Date getModified();

	public abstract String getModifier();

	public abstract long getSize();

	public abstract Icon getIcon();

	public abstract boolean isFolder();

	/**
	 * @return the local file, null for a repository template.
	 */
	public abstract File getFile();

	/**
	 * @return the repository element, null for a local template.
	 */
	public abstract ElementReference getReference();
}
