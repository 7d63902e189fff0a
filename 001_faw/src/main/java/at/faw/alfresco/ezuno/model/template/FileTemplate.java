/*
 * Presents a local file or directory as a Template. Path, name, size, modification time and folder
 * state are read from the File on each call. Description, modifier, icon and remote reference are
 * absent, and the version is fixed at "1.0".
 */
package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Date;

import javax.swing.Icon;

public class FileTemplate extends Template {

	private File file;

	public FileTemplate(Template parent, TemplateScope scope, File file) {
		super(parent, scope);
		this.file = file;
	}

	@Override
	public String getId() {
		return this.file.getPath();
	}

	@Override
	public String getName() {
		return this.file.getName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public Date getModified() {
		// File.lastModified returns 0 for a missing file, so this yields the epoch rather than
		// null.
		return new Date(file.lastModified());
	}

	@Override
	public String getModifier() {
		return null;
	}

	@Override
	public long getSize() {
		return this.file.length();
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public boolean isFolder() {
		return this.file.isDirectory();
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public ElementReference getReference() {
		return null;
	}
}
