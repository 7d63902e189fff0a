/*
 * A minimal named Template with no parent or scope that always reports itself as a folder. The
 * name doubles as the id, the size is -1, and every other attribute is null.
 */
package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Date;

import javax.swing.Icon;

public class TemplateImpl extends Template {

	private String name;

	public TemplateImpl(String name) {
		super(null, null);
		this.name = name;
	}

	@Override
	public String getId() {
		return this.name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public ElementReference getReference() {
		return null;
	}

	@Override
	public String getVersion() {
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
		// -1 marks the size as unknown, distinct from 0 for an empty file.
		return -1;
	}
}
