/*
 * PropertiesSearchComponent builds a Swing search form from one Form, binding each single-valued
 * field with SearchPropertyBindingFactory. The visitor gathers the property types of the form's
 * type and its joins, overrides each field's flags so that it can be entered, and seeds each model
 * with the field's configured value. Every field model, visible or not, goes into the shared
 * FormModel. Model changes notify this component's actions, and getForm and getModel expose the
 * form and its model to callers.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBindingFactory;
import at.faw.alfresco.ezuno.application.ui.binding.SearchPropertyBindingFactory;
import at.faw.alfresco.ezuno.application.ui.choice.FormFieldChoiceProvider;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormBuilder;
import at.faw.alfresco.ezuno.application.ui.form.FormModel;
import at.faw.alfresco.ezuno.application.ui.form.ValueFormFieldModel;
import at.faw.alfresco.ezuno.model.ContentModel;
import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.FormElementGroup;
import at.faw.alfresco.ezuno.model.forms.FormElementVisitorAdapter;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.FormFieldValue;
import at.faw.alfresco.ezuno.model.forms.Join;
import at.faw.alfresco.ezuno.model.forms.support.FormsSupport;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Component} that models a {@link Form} that allows the search based
 * on {@link PropertyType}s.
 */
public class PropertiesSearchComponent extends BaseViewComponent {

	private static final Logger logger = LoggerFactory// NOSONAR
			.getLogger(PropertiesSearchComponent.class);

	/**
	 * Created in the constructor and filled by the visitor with one model per accepted field,
	 * hidden fields included.
	 */
	private FormModel model;
	private Form form;
	private RemoteService remoteService;// NOSONAR

	/**
	 * 
	 * @param remoteService
	 * @param form
	 */
	public PropertiesSearchComponent(RemoteService remoteService, Form form) {
		this.remoteService = remoteService;
		this.form = form;

		model = new FormModel();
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
	 * @param builder
	 * @param label
	 * @param component
	 * @param rows
	 * @return the label control
	 */
	protected JLabel append(FormBuilder builder, String label, Component component, Integer rows) {
		// The label and the component always go in as two separate appends. A null row count
		// becomes one row.
		JLabel control = builder.append(label);
		builder.append(component, Objects.requireNonNullElse(rows, Integer.valueOf(1)).intValue());
		return control;
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel body = factory.createPanel(new BorderLayout());
		FormBuilder builder = new FormBuilder(true, logger.isDebugEnabled());

		// A null form yields an empty form body.
		if (form != null) {
			form.visit(new FormBuilderVisitor(builder, form));
		}
		body.add(builder.build(), BorderLayout.CENTER);

		// Model changes call ActionSupport.fireActionsChanged for this component.
		model.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ActionSupport.fireActionsChanged(PropertiesSearchComponent.this);
			}
		});

		JPanel control = factory.createPanel(new BorderLayout());

		// The whole body scrolls vertically and never horizontally. The unit increment of 16
		// speeds up scrolling.
		JScrollPane scrollPane = factory.createScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);// increase scroll speed
		control.add(scrollPane, BorderLayout.CENTER);

		return control;
	}

	/**
	 * 
	 * @param type
	 * @param mode
	 * @return true, if the specified {@link PropertyType} is visible in the
	 *         specified {@link ContentModel.Mode}.
	 */
	protected boolean isVisible(PropertyType type, ContentModel.Mode mode) {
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
	 * Turns the form's groups and fields into separators and bound rows. Returning false from a
	 * field skips it.
	 */
	private class FormBuilderVisitor extends FormElementVisitorAdapter {

		private FormBuilder builder;
		private Map<String, PropertyType> types;
		private PropertyBindingFactory bindingFactory;// NOSONAR

		public FormBuilderVisitor(FormBuilder builder, Form form) {
			this.builder = builder;

			// The form type's types are loaded first, then each join's types are added with
			// putAll, so a join that repeats a property id replaces the earlier entry. Example:
			// the form type and a join both define x, and the join's x is kept.
			types = remoteService.getPropertyTypes(form.getType().getId(), true);
			for (Join join : form.getJoins()) {
				types.putAll(remoteService.getPropertyTypes(join.getId(), false));
			}

			bindingFactory = new SearchPropertyBindingFactory();
		}

		@Override
		public boolean accept(FormField formField) {
			String fieldId = formField.getType().getId();
			PropertyType propertyType = types.get(fieldId);
			if (propertyType == null) {
				return false;
			} else {
				// A missing mandatory flag becomes false. Batchable, editable and updatable are
				// forced for every known field before the single-valued check, so skipped
				// multi-valued fields are changed too.
				if (formField.getMandatory() == null) {
					formField.setMandatory(Boolean.FALSE);
				}
				formField.setBatchable(Boolean.FALSE);
				formField.setEditable(Boolean.TRUE);
				formField.setUpdatable(Boolean.TRUE);

				if (!propertyType.isSingle()) {
					return false;
				}

				String label = FormsSupport.getPropertyLabel(formField, propertyType, logger.isDebugEnabled());

				FormFieldValue value = formField.getValue();
				// The model starts from the field's configured value data, or null when the field
				// has no value.
				ValueFormFieldModel propertyModel = new ValueFormFieldModel(formField, propertyType, value != null ? value.getData() : null);

				// Explicitly invisible fields get no control, but their model is still added, so
				// any preset value stays in the FormModel.
				if (BooleanUtils.isNotFalse(formField.getVisible())) {
					FormFieldChoiceProvider choiceProvider = new FormFieldChoiceProvider(formField, getRemoteService());
					PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, propertyType, choiceProvider);

					JLabel uiLabel = append(builder, label, binding.getControl(), formField.getRows());
					String description = FormsSupport.getPropertyDescription(formField, propertyType);
					if (description != null) {
						uiLabel.setToolTipText(description);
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
	 * @return the form of this component
	 */
	public Form getForm() {
		return form;
	}

	/**
	 * @return the model
	 */
	public FormModel getModel() {
		// Callers read the entered values from this model.
		return model;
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

}
