/*
 * Wraps another Template and lets callers override single attributes. Each getter returns the
 * value set locally, or falls back to the wrapped template when that value is null. Setting a
 * field back to null therefore restores the wrapped value. The setters return this so overrides
 * can be chained, except setSize, which returns nothing. The id can never be overridden and always
 * comes from the wrapped template.
 */
package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Date;

import javax.swing.Icon;

public class AdaptableTemplate extends Template {

	private Template template;
	private String name;
	private String description;
	private String version;
	private Date modified;
	private String modifier;
	/**
	 * Size and folder use boxed types so that null can mean "not overridden"; a primitive would
	 * always override with 0 or false.
	 */
	private Long size;
	private Icon icon;
	private Boolean folder;
	private File file;
	private ElementReference reference;

	public AdaptableTemplate(Template template) {
		// The wrapped template's parent and scope go to the superclass constructor when this
		// object is created.
		super(template.getParent(), template.getScope());
		this.template = template;
	}

	@Override
	public String getId() {
		return this.template.getId();
	}

	@Override
	public TemplateScope getScope() {
		// Falls back to the wrapped template's scope only when the superclass holds none.
		return super.getScope() == null ? this.template.getScope() : super.getScope();
	}

	@Override
	public String getName() {
		return this.name == null ? this.template.getName() : this.name;
	}

	public AdaptableTemplate setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getDescription() {
		return this.description == null ? this.template.getDescription() : this.description;
	}

	public AdaptableTemplate setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public String getVersion() {
		return this.version == null ? this.template.getVersion() : this.version;
	}

	public AdaptableTemplate setVersion(String version) {
		this.version = version;
		return this;
	}

	@Override
	public Date getModified() {
		return this.modified == null ? this.template.getModified() : this.modified;
	}

	public AdaptableTemplate setModified(Date modified) {
		this.modified = modified;
		return this;
	}

	@Override
	public String getModifier() {
		return this.modifier == null ? this.template.getModifier() : this.modifier;
	}

	public AdaptableTemplate setModifier(String modifier) {
		this.modifier = modifier;
		return this;
	}

	@Override
	public long getSize() {
		// A set override is unboxed and wins. Example: after setSize(0L) this reports 0 even if
		// the wrapped template reports 2048.
		return this.size == null ? this.template.getSize() : this.size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	@Override
	public Icon getIcon() {
		return this.icon == null ? this.template.getIcon() : this.icon;
	}

	public AdaptableTemplate setIcon(Icon icon) {
		this.icon = icon;
		return this;
	}

	@Override
	public boolean isFolder() {
		return (this.folder == null) ? this.template.isFolder() : this.folder.booleanValue();
	}

	public AdaptableTemplate setFolder(Boolean folder) {
		this.folder = folder;
		return this;
	}

	@Override
	public File getFile() {
		return this.file == null ? this.template.getFile() : this.file;
	}

	public AdaptableTemplate setFile(File file) {
		this.file = file;
		return this;
	}

	@Override
	public ElementReference getReference() {
		return this.reference == null ? this.template.getReference() : this.reference;
	}

	public AdaptableTemplate setReference(ElementReference reference) {
		this.reference = reference;
		return this;
	}
}
