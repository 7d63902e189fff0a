/*
 * Presents a remote element reference as a Template. Id, version, modification data and size come
 * from the reference itself. Name, description and icon come from a label provider, which is a
 * shared ElementReferenceLabelProvider unless one is set per instance. The template counts as a
 * folder exactly when the reference is a FolderReference, and it never has a local file.
 */
package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.application.ui.provider.ConfigurableLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.swing.Icon;

public class ElementReferenceTemplate extends Template {

	/**
	 * One static provider instance serves every template that does not set its own.
	 */
	private static final ConfigurableLabelProvider<ElementReference> DEFAULT_LABEL_PROVIDER = new ElementReferenceLabelProvider();

	private ElementReference reference;
	private ConfigurableLabelProvider<ElementReference> labelProvider;

	public ElementReferenceTemplate(Template parent, TemplateScope scope, ElementReference reference) {
		super(parent, scope);
		this.reference = reference;
		this.labelProvider = DEFAULT_LABEL_PROVIDER;
	}

	@Override
	public String getId() {
		// Two templates for the same remote identity get the same id.
		return this.reference.getIdentity().toString();
	}

	/**
	 * Must not be null: getName, getDescription and getIcon call the provider directly.
	 */
	public void setLabelProvider(ConfigurableLabelProvider<ElementReference> labelProvider) {
		this.labelProvider = labelProvider;
	}

	public ConfigurableLabelProvider<ElementReference> getLabelProvider() {
		return labelProvider;
	}

	@Override
	public String getName() {
		return getLabelProvider().getLabel(this.reference, ConfigurableLabelProvider.LabelType.LABEL);
	}

	@Override
	public String getDescription() {
		return getLabelProvider().getLabel(this.reference, ConfigurableLabelProvider.LabelType.DESCRIPTION);
	}

	@Override
	public String getVersion() {
		// A null version is reported as "1.0".
		return Objects.toString(this.reference.getVersion(), "1.0");
	}

	@Override
	public Date getModified() {
		Calendar date = reference.getModifiedDate();
		// A missing modification date yields null rather than failing.
		return date == null ? null : date.getTime();
	}

	@Override
	public String getModifier() {
		return this.reference.getModifier();
	}

	@Override
	public long getSize() {
		return this.reference.getSize();
	}

	@Override
	public Icon getIcon() {
		return getLabelProvider().getIcon(this.reference);
	}

	@Override
	public boolean isFolder() {
		return this.reference instanceof FolderReference;
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public ElementReference getReference() {
		return this.reference;
	}
}
