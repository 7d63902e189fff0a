/*
 * PropertiesComponent builds a Swing form for editing the properties shared by the element
 * references of a FormReference, and saves edits through the RemoteService. createControl either
 * lays out a default form from the property types common to all references, or walks the
 * configured Forms with FormBuilderVisitor. Both paths wrap each property in a ValueFormFieldModel
 * that is registered with the shared FormModel and paired with a binding control. Values are
 * gathered per property across all references, so a property whose values differ gets a mixed
 * prompt instead of a value. The save action runs SaveTask, which writes the model's values to
 * every reference and then reloads the values back into the model.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBindingFactory;
import at.faw.alfresco.ezuno.application.ui.choice.FormFieldChoiceProvider;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormBuilder;
import at.faw.alfresco.ezuno.application.ui.form.FormModel;
import at.faw.alfresco.ezuno.application.ui.form.ValueFormFieldModel;
import at.faw.alfresco.ezuno.application.ui.layouts.WrapLayout;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.ContentModel;
import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.FormElementGroup;
import at.faw.alfresco.ezuno.model.forms.FormElementVisitorAdapter;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.support.FormsSupport;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.FormReference;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.application.support.Platform;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Component} that models the {@link PropertyType}s of
 * {@link ElementReference}s and allows the editing based on a {@link Form}.
 */
public class PropertiesComponent extends BaseViewComponent {

	private static final Logger logger = LoggerFactory// NOSONAR
			.getLogger(PropertiesComponent.class);

	private FormReference formReference;
	/**
	 * Filled lazily by getPropertyTypes and assigned nowhere else, so once it is built it is never
	 * rebuilt for this component.
	 */
	private Map<String, PropertyType> propertyTypes;
	/**
	 * Per-property values collected across all references; rebuilt whenever getPropertyValues is
	 * called with reset true, as SaveTask does.
	 */
	private Map<String, Values> propertyValues;
	/**
	 * Created once in the constructor and shared by both form-building paths, the save action and
	 * the dirty and valid checks.
	 */
	private FormModel model;
	private RemoteService remoteService;// NOSONAR
	private boolean showActions;
	/**
	 * When true, getPropertyMap fetches properties from the remote service even for references
	 * that are already loaded.
	 */
	private boolean reload;
	private PropertyBindingFactory bindingFactory;// NOSONAR

	/**
	 * 
	 * @param remoteService
	 * @param formReference
	 * @param reload        if true, reload the properties
	 */
	public PropertiesComponent(RemoteService remoteService, FormReference formReference, boolean reload) {
		this.remoteService = remoteService;
		this.formReference = formReference;
		this.reload = reload;

		model = new FormModel();
		bindingFactory = new PropertyBindingFactory();
	}

	/**
	 * 
	 * @return true, if the properties are reloaded
	 */
	public boolean isReload() {
		return reload;
	}

	/**
	 * 
	 * @return the remoteService
	 */
	protected RemoteService getRemoteService() {
		return remoteService;
	}

	/**
	 * 
	 * @return the formReference
	 */
	protected FormReference getFormReference() {
		return formReference;
	}

	/**
	 * 
	 * @param formReference the formReference to set
	 */
	protected void setFormReference(FormReference formReference) {
		this.formReference = formReference;
	}

	/**
	 * @param showActions the showActions to set
	 */
	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
	}

	/**
	 * @return the showActions
	 */
	public boolean isShowActions() {
		return showActions;
	}

	/**
	 * 
	 * @return the {@link PropertyType}s common to all references. This method is
	 *         cached.
	 */
	protected Map<String, PropertyType> getPropertyTypes() {
		// The result is the intersection of property ids over all references, keeping the
		// PropertyType objects of the first reference. Example: A has a, b, c and B has b, c, d,
		// which leaves b and c. With no references the cache stays null, null is returned, and the
		// next call tries again.
		if (propertyTypes == null) {
			for (ElementReference reference : getFormReference().getReferences()) {
				if (propertyTypes == null) {
					propertyTypes = getRemoteService().getPropertyTypes(reference, true);
				} else {
					Map<String, PropertyType> propertyTypes = getRemoteService().getPropertyTypes(reference, true);// NOSONAR

					// Keys are removed through the iterator because removing them from the map
					// while iterating its key set would fail.
					for (Iterator<String> iter = this.propertyTypes.keySet().iterator(); iter.hasNext();) {
						String key = iter.next();
						if (!propertyTypes.containsKey(key)) {
							iter.remove();
						}
					}
				}
			}
		}

		return propertyTypes;
	}

	/**
	 * 
	 * @param reset false if the cached value should be returned.
	 * @return the {@link Values} of {@link PropertyType}s.
	 */
	protected Map<String, Values> getPropertyValues(boolean reset) {
		// Example: reference A has title "x" and reference B has title "y", so title maps to
		// Values [x, y], which is mixed. A property present on only one reference gets a single
		// value and is not mixed, yet it still appears in the map.
		if (propertyValues == null || reset) {
			propertyValues = new HashMap<>();

			for (ElementReference reference : getFormReference().getReferences()) {
				Map<String, Object> map = getPropertyMap(reference);

				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String key = entry.getKey();// NOSONAR
					Values values = propertyValues.get(key);
					if (values == null) {
						values = new Values();
						propertyValues.put(key, values);
					}
					values.addValue(entry.getValue());
				}
			}
		}

		return propertyValues;
	}

	/**
	 * 
	 * @param reference
	 * @return the property map of the specified {@link ElementReference}
	 */
	protected Map<String, Object> getPropertyMap(ElementReference reference) {
		// A loaded reference is read from its own properties, copied into a new HashMap so callers
		// can change the result without touching the reference's map.
		if (reference.isLoaded() && !isReload()) {
			return new HashMap<>(reference.getProperties());
		} else {
			return getRemoteService().getProperties(reference);
		}
	}

	/**
	 * 
	 * @param reference
	 * @return the path of the specified {@link ElementReference}
	 */
	protected ObjectPath getPath(ElementReference reference) {
		// A folder reports its own path. Any other reference asks the remote service and passes
		// the result through removeTail. A null path is returned unchanged.
		if (reference instanceof FolderReference) {
			return ((FolderReference) reference).getPath();
		} else {
			ObjectPath path = getRemoteService().getPath(reference);
			if (path != null) {
				path = path.removeTail();
			}
			return path;
		}
	}

	/**
	 * 
	 * @param builder
	 * @param label
	 * @param component
	 * @param rows
	 * @return the label control
	 */
	protected JLabel append(FormBuilder builder, String label, Component component, Integer rows) {
		// A missing row count defaults to one row.
		rows = rows == null ? Integer.valueOf(1) : rows;

		// In embedded mode the label and the component are appended as two separate builder calls.
		// Otherwise a single call places both on one row.
		if (Platform.isEmbedded()) {
			JLabel control = builder.append(label);
			builder.append(component, rows.intValue());
			return control;
		} else {
			return builder.append(label, component, rows.intValue());
		}
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		ActionMap actionMap = getActionMap();
		FormReference formReference = getFormReference();
		Forms forms = formReference.getForms();
		ElementReference reference = formReference.getReference();
		// locked only decides whether the save button is shown. It is true when the reference
		// can't be updated or is checked out.
		boolean locked = !reference.isUpdatable() || CheckOutSupport.isCheckedOut(reference);

		JPanel body = factory.createPanel(new BorderLayout());
		FormBuilder builder = new FormBuilder();

		// With no configured forms, the default form built from the shared property types is used
		// instead.
		if (forms == null || forms.isEmpty()) {
			buildDefaultForm(builder);
		} else {
			forms.visit(new FormBuilderVisitor(builder));
		}

		// In embedded mode the form goes straight into the body, and the whole body, buttons
		// included, is scrolled further below. Otherwise only the form scrolls, so the button
		// panel at the south edge stays in view.
		if (Platform.isEmbedded()) {
			body.add(builder.build(), BorderLayout.CENTER);
		} else {
			JPanel formContainer = factory.createPanel(new BorderLayout());
			formContainer.add(builder.build());

			JScrollPane formContainerScrollPane = factory.createScrollPane(formContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// increase scroll speed
			formContainerScrollPane.getVerticalScrollBar().setUnitIncrement(16);

			body.add(formContainerScrollPane, BorderLayout.CENTER);
		}

		if (isShowActions()) {
			JPanel buttonPanel = factory.createPanel(new WrapLayout(FlowLayout.LEADING));

			JButton button = factory.createButton(actionMap.get("save"));// NOSONAR
			// This sets only the button's starting state, taken from the model at build time.
			button.setEnabled(model.isDirty());
			button.setVisible(!locked);
			buttonPanel.add(button);
			body.add(buttonPanel, BorderLayout.SOUTH);

		}

		// Any change to the model calls ActionSupport.fireActionsChanged for this component. Among
		// its actions is save, whose enabledProperty is saveEnabled.
		model.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ActionSupport.fireActionsChanged(PropertiesComponent.this);
			}
		});

		JPanel control = factory.createPanel(new BorderLayout());

		if (Platform.isEmbedded()) {
			JScrollPane scrollPane = factory.createScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			control.add(scrollPane, BorderLayout.CENTER);
		} else {
			control.add(body, BorderLayout.CENTER);
		}

		return control;
	}

	/**
	 * 
	 * @param mode
	 * @return the default form as {@link Multimap} of {@link ElementType} to a
	 *         collection of {@link PropertyType}s.
	 */
	protected Multimap<ElementType, PropertyType> getDefaultFormPropertyTypes(ContentModel.Mode mode) {
		// Linked-hash keys keep element types in the order they are first seen, and array-list
		// values keep the order of the properties within each type.
		Multimap<ElementType, PropertyType> types = MultimapBuilder.linkedHashKeys().arrayListValues().build();

		// The two removals act on the cached map itself, so later calls to getPropertyTypes,
		// including the one in FormBuilderVisitor, no longer see cmis:description or cmis:name.
		Map<String, PropertyType> propertyTypes = getPropertyTypes();
		propertyTypes.remove("cmis:description");
		propertyTypes.remove("cmis:name");
		for (PropertyType propertyType : propertyTypes.values()) {
			if (isVisible(propertyType, mode)) {
				types.put(propertyType.getElementType(), propertyType);
			}
		}

		return types;
	}

	/**
	 * 
	 * @param type
	 * @param mode
	 * @return true, if the specified {@link PropertyType} is visible in the
	 *         specified {@link ContentModel.Mode}.
	 */
	protected boolean isVisible(PropertyType type, ContentModel.Mode mode) {
		// A property is visible only if the type and the mode are both non-null, it has an element
		// type, it is updatable and not multi-valued, and ContentModel allows that element type's
		// id in the mode.
		if (type == null || mode == null) {
			return false;
		} else {
			ElementType elementType = type.getElementType();
			if (elementType == null) {
				return false;
			} else {
				if (!type.isUpdatable() || type.isMulti()) {
					return false;
				} else {
					if (!ContentModel.isVisible(mode, elementType.getId())) {
						return false;
					} else {
						return true;
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param builder
	 */
	protected void buildDefaultForm(FormBuilder builder) {
		// One separator is added per element type, followed by one labelled row per property of
		// that type that passes the checks.
		Map<String, Values> propertyValues = getPropertyValues(false);

		Multimap<ElementType, PropertyType> types = getDefaultFormPropertyTypes(ContentModel.Mode.EDIT);

		String mixedLabel = getResourceMap().getString("property.mixed.label");

		for (ElementType elementType : types.keySet()) {
			Collection<PropertyType> propertyTypes = types.get(elementType);
			builder.appendSeparator(elementType.getDisplayName());
			for (PropertyType propertyType : propertyTypes) {
				if ((propertyType == null) || !isVisible(propertyType, ContentModel.Mode.EDIT)) {
					continue;
				}
				FormField formField = new FormField(propertyType.getId());
				String label = FormsSupport.getPropertyLabel(formField, propertyType, logger.isDebugEnabled());

				String property = propertyType.getId();
				Values values = propertyValues.get(property);
				// A property with no collected values gets an empty Values, so its single value is
				// null.
				values = values == null ? new Values() : values;
				ValueFormFieldModel propertyModel = new ValueFormFieldModel(formField, propertyType, values.getSingleValue());
				FormFieldChoiceProvider choiceProvider = new FormFieldChoiceProvider(formField, getRemoteService());
				PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, propertyType, choiceProvider);
				JLabel uiLabel = append(builder, label, binding.getControl(), formField.getRows());
				String description = FormsSupport.getPropertyDescription(formField, propertyType);
				if (description != null) {
					uiLabel.setToolTipText(description);
				}

				// For mixed values the model starts with null and the control shows the mixed
				// label as a prompt.
				if (values.isMixed()) {
					binding.prompt(mixedLabel, null, null);// NOSONAR binding != null
				}

				model.addPropertyModel(propertyModel);// NOSONAR
				onCreateBinding(binding);
			}
		}
	}

	/**
	 * Turns each configured form, group and field into separators and bound rows on the shared
	 * builder. Returning false from a field skips that field.
	 */
	private class FormBuilderVisitor extends FormElementVisitorAdapter {

		private FormBuilder builder;
		private Map<String, Values> values;
		private Map<String, PropertyType> types;
		private String mixedLabel;

		public FormBuilderVisitor(FormBuilder builder) {
			this.builder = builder;

			// Types and values are read once, when the visitor is created, before any element is
			// visited.
			types = getPropertyTypes();
			values = getPropertyValues(false);
			mixedLabel = getResourceMap().getString("property.mixed.label");
		}

		@Override
		public boolean accept(FormField formField) {
			String fieldId = formField.getType().getId();
			PropertyType propertyType = types.get(fieldId);

			// Because && binds tighter than ||, the batch test applies only to batch references.
			// Example: a batch reference with getBatchable() FALSE is skipped, while null or TRUE
			// passes. Fields missing from the shared types, or not single-valued, are skipped in
			// every case.
			if (propertyType == null || getFormReference().isBatch() && !BooleanUtils.isNotFalse(formField.getBatchable())
					|| !propertyType.isSingle()) {
				return false;

			} else {
				String label = FormsSupport.getPropertyLabel(formField, propertyType, logger.isDebugEnabled());

				String property = propertyType.getId();
				Values values = this.values.get(property);
				values = values == null ? new Values() : values;
				ValueFormFieldModel propertyModel = new ValueFormFieldModel(formField, propertyType, values.getSingleValue());

				// A field that is explicitly invisible gets no control, but its model is still
				// added below, so its value still takes part in the FormModel.
				if (BooleanUtils.isNotFalse(formField.getVisible())) {
					FormFieldChoiceProvider choiceProvider = new FormFieldChoiceProvider(formField, getRemoteService());
					PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, propertyType, choiceProvider);

					JLabel uiLabel = append(builder, label, binding.getControl(), formField.getRows());
					String description = FormsSupport.getPropertyDescription(formField, propertyType);
					if (description != null) {
						uiLabel.setToolTipText(description);
					}

					if (values.isMixed()) {
						binding.prompt(mixedLabel, null, null);
					}

					onCreateBinding(binding);
				}

				model.addPropertyModel(propertyModel);
				return true;
			}
		}

		@Override
		public boolean accept(FormElementGroup formElementGroup) {
			JComponent separator = builder.appendSeparator(FormsSupport.getFormElementName(formElementGroup));
			String description = FormsSupport.getFormElementDescription(formElementGroup);
			if (description != null) {
				separator.setToolTipText(description);
			}

			return true;
		}

		@Override
		public boolean accept(Form form) {
			// The form's element type is looked up so that the separator name and tooltip can draw
			// on it.
			ElementType elementType = remoteService.getElementType(form.getType().getId());
			JComponent separator = builder.appendSeparator(FormsSupport.getFormName(form, elementType));
			String description = FormsSupport.getFormDescription(form, elementType);
			if (description != null) {
				separator.setToolTipText(description);
			}

			return true;
		}

	}

	/**
	 * Method that handles the event that a {@link PropertyBinding} has been created.
	 * 
	 * @param binding
	 */
	protected void onCreateBinding(PropertyBinding<?> binding) {
		// do nothing as default
	}

	/**
	 * 
	 * @param listener the {@link PropertyChangeListener} to notify that the model
	 *                 has been changed.
	 */
	public void addModelChangedListener(PropertyChangeListener listener) {
		model.addPropertyChangeListener(listener);
	}

	/**
	 * 
	 * @param listener the {@link PropertyChangeListener} to notify that the model
	 *                 has been changed.
	 */
	public void removeModelChangedListener(PropertyChangeListener listener) {
		model.removePropertyChangeListener(listener);
	}

	/**
	 * The task blocks the whole application while it runs. Whether the action is enabled is read
	 * from isSaveEnabled.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "saveEnabled")
	public SaveTask save() {
		return new SaveTask();
	}

	/**
	 * 
	 * @return true, if the save action is enabled
	 */
	public boolean isSaveEnabled() {
		// Saving needs edits that are also valid: a dirty but invalid model keeps save disabled.
		return model.isDirty() && model.isValid();
	}

	/**
	 * 
	 * @return true, if this component is dirty
	 */
	public boolean isDirty() {
		// Reports false instead of failing when there is no model.
		return model != null ? model.isDirty() : false;
	}

	/**
	 * 
	 * @return true, if this component is valid
	 */
	public boolean isValid() {
		return model != null ? model.isValid() : false;
	}

	public class SaveTask extends FileMetricsProgressTask<FormReference> {

		@Override
		protected FormReference doInBackground() throws Exception {// NOSONAR
			RemoteService remoteService = getRemoteService();

			// If this map is empty, no remote update is made, but the values are still reloaded
			// below.
			Map<String, Object> properties = model.getValues(true);

			if (!properties.isEmpty()) {
				// The loop stops as soon as the task is cancelled, leaving the remaining
				// references not updated. iter.set puts the reference returned by the update back
				// into the list, so later reads see the updated reference.
				for (ListIterator<ElementReference> iter = getFormReference().getReferences().listIterator(); iter.hasNext() && !isCancelled();) {// NOSONAR
					ElementReference reference = iter.next();
					reference = remoteService.updateProperties(reference, properties);
					iter.set(reference);
				}
			}

			// reset true rebuilds the cache. Whether each reference is fetched again depends on
			// isReload and on whether the reference is loaded.
			Map<String, Values> propertyValues = getPropertyValues(true);
			for (Map.Entry<String, Values> propertyValue : propertyValues.entrySet()) {
				Values values = propertyValue.getValue();
				// Each reloaded value is pushed into the model. A mixed property is set to null.
				Object value = values == null ? null : values.getSingleValue();
				model.updateModel(propertyValue.getKey(), value);
			}

			return getFormReference();
		}

	}

	/**
	 * Holds every value seen for one property, in the order added. Example: adding "a", "a", "b"
	 * gives primary "a", mixed true and a single value of null. Objects.equals lets null values be
	 * compared too.
	 */
	protected static class Values {

		private List<Object> values = new ArrayList<>(1);
		private boolean mixed;

		public Values() {
		}

		public List<Object> getValues() {
			return values;
		}

		public Object getSingleValue() {
			return isMixed() ? null : getPrimaryValue();
		}

		public Object getPrimaryValue() {
			return values.isEmpty() ? null : values.get(0);
		}

		public boolean isMixed() {
			return mixed;
		}

		public void addValue(Object value) {
			if (!values.isEmpty()) {
				Object primary = values.get(0);
				if (!Objects.equals(primary, value)) {
					mixed = true;
				}
			}

			values.add(value);
		}
	}
}
