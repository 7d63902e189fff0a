/*
 * Builds the detail panel for one inbox document held in a FormReference: read-only rows for site,
 * folder path, creator and version, an editable name field, the property form, and a row of action
 * buttons. Property types and values are fetched from the RemoteService on first use and cached,
 * and every field becomes a ValueFormFieldModel in one shared FormModel whose dirty flag enables
 * the save button. When the reference carries Forms, FormBuilderVisitor lays the fields out from
 * them; otherwise buildDefaultForm lists the updatable single-valued properties. The binding that
 * last had focus receives text from setSelection. Saving sends the model's values plus review
 * data, publishes a ReviewEvent and closes the page.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.events.ElementReferenceEvent;
import at.faw.alfresco.ezuno.application.events.ReviewEvent;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBinding;
import at.faw.alfresco.ezuno.application.ui.binding.PropertyBindingFactory;
import at.faw.alfresco.ezuno.application.ui.choice.FormFieldChoiceProvider;
import at.faw.alfresco.ezuno.application.ui.components.BaseViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.SelectionAware;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormBuilder;
import at.faw.alfresco.ezuno.application.ui.form.FormModel;
import at.faw.alfresco.ezuno.application.ui.form.ValueFormFieldModel;
import at.faw.alfresco.ezuno.application.ui.layouts.WrapLayout;
import at.faw.alfresco.ezuno.application.ui.support.CheckOutSupport;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.BackgroundColorPublisher;
import at.faw.alfresco.ezuno.common.adapter.BaseFileNameValueAdapter;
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
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboxDetailPage extends BaseViewComponent implements DetailPage, SelectionAware {

	private static final Logger logger = LoggerFactory.getLogger(InboxDetailPage.class);

	private FormReference formReference;
	private InboxPage page;
	private FormModel model;
	private JButton saveButton;
	/**
	 * Binding whose control last gained focus, or the first editable binding registered by
	 * addFocusListener; setSelection writes into it.
	 */
	private PropertyBinding<?> focusedBinding;
	/**
	 * Cache filled by getPropertyTypes and shrunk by getDefaultFormPropertyTypes, which removes
	 * the name and description entries from this same map.
	 */
	private Map<String, PropertyType> propertyTypes;
	/**
	 * Cache filled on first getPropertyValues call; doSave reads fresh values into a local
	 * variable and does not replace it.
	 */
	private Map<String, Object> propertyValues;
	/**
	 * Assigned only in createControl, so getSiteReference and openSiteDocuments see null before
	 * the control is built or when the document has no site.
	 */
	private SiteReference siteReference;
	private PropertyBindingFactory bindingFactory;

	public InboxDetailPage(InboxPage page, FormReference formReference) {
		this.formReference = formReference;
		this.model = new FormModel();
		this.page = page;
		this.bindingFactory = new PropertyBindingFactory();
	}

	protected RemoteService getRemoteService() {
		return page.getRemoteService();
	}

	protected FormReference getFormReference() {
		return formReference;
	}

	protected SiteReference getSiteReference() {
		return siteReference;
	}

	/**
	 * Loads the types once and then keeps only those whose element type is visible in EDIT mode,
	 * so hidden properties never get a field.
	 */
	protected Map<String, PropertyType> getPropertyTypes() {
		if (propertyTypes == null) {
			ElementReference reference = getFormReference().getReference();
			propertyTypes = getRemoteService().getPropertyTypes(reference, true);

			// remove not visible properties
			Iterator<Map.Entry<String, PropertyType>> iter = propertyTypes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, PropertyType> entry = iter.next();
				if (!ContentModel.isVisible(ContentModel.Mode.EDIT, entry.getValue().getElementType().getId())) {
					iter.remove();
				}
			}
		}

		return propertyTypes;
	}

	/**
	 * Loaded once; later calls return the same map even after a save has changed the remote
	 * values.
	 */
	public Map<String, Object> getPropertyValues() {
		if (propertyValues == null) {
			ElementReference reference = getFormReference().getReference();
			propertyValues = getRemoteService().getProperties(reference);
		}
		return propertyValues;
	}

	/**
	 * A folder reports its own path; for any other reference the remote path ends with the element
	 * itself, so the last segment is dropped to get its parent folder. Returns null when the
	 * service has no path.
	 */
	protected ObjectPath getPath(ElementReference reference) {
		if (reference instanceof FolderReference) {
			return ((FolderReference)reference).getPath();
		}
		ObjectPath path = page.getRemoteService().getPath(reference);
		if (path != null) {
			path = path.removeTail(); //remove document;
		}
		return path;
	}

	// control

	protected JLabel append(FormBuilder builder, String label, Component component) {
		return append(builder, label, component, 1);
	}

	/**
	 * A null row count falls back to 1. In embedded mode label and component are appended as two
	 * separate builder entries; either way the label is returned so callers can attach a tooltip.
	 */
	protected JLabel append(FormBuilder builder, String label, Component component, Integer rows) {
		rows = rows == null ? 1 : rows;
		if (Platform.isEmbedded()) {
			JLabel control = builder.append(label);
			builder.append(component, rows);
			return control;
		} else {
			return builder.append(label, component, rows);
		}
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();
		ActionMap actionMap = getActionMap();

		FormReference formReference = getFormReference();
		Forms forms = formReference.getForms();
		ElementReference reference = formReference.getReference();
		siteReference = getRemoteService().getSite(reference);
		// A document that cannot be updated or is checked out counts as locked: the form, finish,
		// save and delete buttons are then hidden and a warning row is shown instead.
		boolean locked = !reference.isUpdatable() || CheckOutSupport.isCheckedOut(reference);

		// DETAIL HEADER
		JPanel header = factory.createHeaderPanel(new BorderLayout());
		factory.setControlBorder(header, 0, 0, 1, 0, 1, 4, 0, 1);

		JLabel headerLabel = factory.createLabel("<html><b>" + reference.getName() + "</b></html>", 10);
		header.add(headerLabel, BorderLayout.CENTER);

		JToolBar headerToolBar = factory.createToolBar();
		headerToolBar.setBorder(BorderFactory.createEmptyBorder());
		JButton button = headerToolBar.add(actionMap.get("openRemote"));
		button.setIcon(page.getLabelProvider().getIcon(reference));
		header.add(headerToolBar, BorderLayout.WEST);

		// BODY
		JPanel body = factory.createPanel(new BorderLayout());
		FormBuilder builder = new FormBuilder();

		// WORKSPACE
		JPanel siteGroup = factory.createPanel(new BorderLayout());
		JTextField textField = factory.createTextField();
		textField.setEditable(false);
		// With no site the field stays empty and the toolbar with the open-site action is left
		// out.
		textField.setText(siteReference == null ? "" : siteReference.getTitle());
		siteGroup.add(textField, "Center");
		if (siteReference != null) {
			JToolBar toolBar = factory.createToolBar();
			toolBar.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			toolBar.add(actionMap.get("openSiteDocuments"));
			siteGroup.add(toolBar, BorderLayout.EAST);
		}
		append(builder, resourceMap.getString("site.name"), siteGroup);

		// DOCUMENT PATH
		textField = factory.createTextField();
		textField.setEditable(false);
		StringBuilder sb = new StringBuilder();
		ObjectPath path = getPath(reference);
		if (path != null) {
			String pathString = path.toPathString();
			// Only the part after "documentLibrary" is shown; for a path string
			// "/a/documentLibrary/b" the field reads "/b". Paths without that segment are shown
			// whole.
			pathString = StringUtils.contains(pathString, "documentLibrary") ? StringUtils.substringAfter(pathString, "documentLibrary") : pathString;
			sb.append(pathString);
		}
		textField.setText(sb.toString());
		textField.setToolTipText(sb.toString());
		append(builder, resourceMap.getString("document.path"), textField);

		// DOCUMENT NAME
		PropertyType propertyType = getPropertyTypes().get("cmis:name");
		String nameLabel = resourceMap.getString("document.name");
		Object value = reference.getName();
		// The name field is built even for locked documents and is registered in the model, so it
		// takes part in dirty tracking and saving.
		ValueFormFieldModel propertyModel = new ValueFormFieldModel(new FormField(propertyType.getId()), propertyType, value);
		model.addPropertyModel(propertyModel);
		PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, reference, propertyType);
		binding.setAdapter(new BaseFileNameValueAdapter());
		append(builder, nameLabel, binding.getControl());

		// DOCUMENT CREATOR
		textField = factory.createTextField(false);
		textField.setText(reference.getCreator());
		append(builder, resourceMap.getString("document.creator"), textField);

		// DOCUMENT VERSION
		textField = factory.createTextField(false);
		textField.setText(reference.getVersion());
		append(builder, resourceMap.getString("document.version"), textField);

		// DOCUMENT LOCKED INFO
		if (locked) {
			textField = factory.createTextField(resourceMap.getString("document.locked"));
			textField.setBackground(BackgroundColorPublisher.WARN_COLOR);
			textField.setEditable(false);
			append(builder, resourceMap.getString("document.info"), textField);
		}

		// The fixed rows go to the top of the body, above the form area.
		body.add(builder.build(), BorderLayout.NORTH);

		// FORM FIELDS
		if (!locked) { // if detail is editable
			builder = new FormBuilder();
			// A null or empty Forms object falls back to the generic list of properties.
			if (forms != null && !forms.isEmpty()) {
				forms.visit(new FormBuilderVisitor(builder));
			}
			else {
				buildDefaultForm(builder);
			}
			// In embedded mode the whole body scrolls (see the layout step below), so only the
			// non-embedded layout wraps the form in its own vertical scroll pane.
			if (Platform.isEmbedded()) {
				body.add(builder.build(), BorderLayout.CENTER);
			} else {
				JPanel formContainer = factory.createPanel(new BorderLayout());
				formContainer.add(builder.build());
				JScrollPane formContainerScrollPane = factory.createScrollPane(formContainer, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				// Scrolls 16 pixels per wheel or arrow step instead of the default single pixel.
				formContainerScrollPane.getVerticalScrollBar().setUnitIncrement(16);
				body.add(formContainerScrollPane, BorderLayout.CENTER);
			}
		}

		// BUTTONS
		JPanel buttonPanel = factory.createPanel(new WrapLayout(3));

		button = factory.createButton(actionMap.get("finish"));
		button.setEnabled(true);
		button.setVisible(!locked);
		buttonPanel.add(button);

		button = saveButton = factory.createButton(actionMap.get("save"));
		// Enabled from the model's dirty state at build time; the listener below keeps it in step
		// afterwards.
		button.setEnabled(model.isDirty());
		button.setVisible(!locked);
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("cancel"));
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("view"));
		button.setVisible(page.isViewerAllowed());
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("showInExplorer"));
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("editRemote"));
		// editRemote and openRemote buttons are shown only when debug logging is on.
		button.setVisible(logger.isDebugEnabled());
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("openRemote"));
		button.setVisible(logger.isDebugEnabled());
		buttonPanel.add(button);

		button = factory.createButton(actionMap.get("delete"));
		button.setVisible(!locked && reference.isDeletable());
		buttonPanel.add(button);

		body.add(buttonPanel, BorderLayout.SOUTH);

		// LISTENERS
		model.addPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Any model change event recomputes the save button's state, so reverting a field
				// can disable it again.
				if (evt != null) {
					saveButton.setEnabled(model.isDirty());
				}
			}
		});
		// The name binding is registered after the form fields, so the first editable form field
		// gets initial focus; the name field gets it only when no editable form field exists.
		addFocusListener(binding);

		// LAYOUT
		JPanel control = factory.createPanel(new BorderLayout());
		control.add(header, BorderLayout.NORTH);
		if (Platform.isEmbedded()) {
			JScrollPane scrollPane = factory.createScrollPane(body, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			control.add(scrollPane, BorderLayout.CENTER);
		}
		else {
			control.add(body, BorderLayout.CENTER);
		}
		return control;
	}

	/**
	 * Removes description and name from the cached map itself, not a copy, so later
	 * getPropertyTypes calls no longer return them.
	 */
	protected Map<String, PropertyType> getDefaultFormPropertyTypes() {
		Map<String, PropertyType> propertyTypes = getPropertyTypes();
		propertyTypes.remove("cmis:description");
		propertyTypes.remove("cmis:name");
		return propertyTypes;
	}

	protected void buildDefaultForm(FormBuilder builder) {
		Map<String, Object> propertyValues = getPropertyValues();
		Map<String, PropertyType> propertyTypes = getDefaultFormPropertyTypes();
		for (PropertyType propertyType : propertyTypes.values()) {
			// Only single-valued, updatable types become fields; a property with no entry in
			// propertyValues gets a null value.
			if (propertyType != null && propertyType.isSingle() && propertyType.isUpdatable()) {
				FormField formField = new FormField(propertyType.getId());
				String label = FormsSupport.getPropertyLabel(formField, propertyType, logger.isDebugEnabled());
				String property = propertyType.getId();
				Object value = propertyValues.get(property);
				ValueFormFieldModel propertyModel = new ValueFormFieldModel(formField, propertyType, value);

				FormFieldChoiceProvider choiceProvider = new FormFieldChoiceProvider(formField, page.getRemoteService());

				PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, propertyType, choiceProvider);
				JLabel uiLabel = append(builder, label, binding.getControl(), formField.getRows());

				String description = FormsSupport.getPropertyDescription(formField, propertyType);
				if (description != null) {
					uiLabel.setToolTipText(description);
				}

				// The model is added after the control is appended, and its value is included when
				// doSave collects values.
				model.addPropertyModel(propertyModel);
				addFocusListener(binding);
			}
		}
	}

	/**
	 * Turns each element of the Forms tree into builder output: fields become labelled controls,
	 * groups and forms become separators.
	 */
	private class FormBuilderVisitor extends FormElementVisitorAdapter {
		private FormBuilder builder;

		public FormBuilderVisitor(FormBuilder builder) {
			this.builder = builder;
		}

		@Override
		public boolean accept(FormField formField) {
			String fieldId = formField.getType().getId();
			PropertyType propertyType = getPropertyTypes().get(fieldId);
			// A field is built only when its property type is known, single-valued, and not
			// excluded from batch editing; batchable is checked only for batch references, and a
			// null batchable counts as allowed.
			if (propertyType != null && !(getFormReference().isBatch() && BooleanUtils.isFalse(formField.getBatchable())) && propertyType.isSingle()) {
				String label = FormsSupport.getPropertyLabel(formField, propertyType, logger.isDebugEnabled());
				String property = propertyType.getId();
				Object value = getPropertyValues().get(property);
				ValueFormFieldModel propertyModel = new ValueFormFieldModel(formField, propertyType, value);
				// A field whose visible flag is explicitly false gets no control, yet its model is
				// still added below, so its value is still part of what doSave sends.
				if (BooleanUtils.isNotFalse(formField.getVisible())) {
					FormFieldChoiceProvider choiceProvider = new FormFieldChoiceProvider(formField, page.getRemoteService());
					PropertyBinding<?> binding = bindingFactory.createBinding(propertyModel, propertyType, choiceProvider);
					JLabel uiLabel = append(builder, label, binding.getControl(), formField.getRows());

					String description = FormsSupport.getPropertyDescription(formField, propertyType);
					if (description != null) {
						uiLabel.setToolTipText(description);
					}

					addFocusListener(binding);
				}
				model.addPropertyModel(propertyModel);
				return true;
			}
			return false;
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
			// The form's element type is fetched from the remote service to build the separator
			// title.
			ElementType elementType = getRemoteService().getElementType(form.getType().getId());
			JComponent separator = builder.appendSeparator(FormsSupport.getFormName(form, elementType));
			String description = FormsSupport.getFormName(form, elementType);
			if (description != null) {
				separator.setToolTipText(description);
			}
			return true;
		}
	}

	/**
	 * Read-only bindings are skipped. Each editable binding updates focusedBinding when it gains
	 * focus, and the first one registered is given focus after the event queue runs, once the
	 * control has been added to the window.
	 */
	protected void addFocusListener(final PropertyBinding<?> binding) {
		if (binding.isReadOnly()) {
			return;
		}
		Component focusComponent = binding.getFocusableControl();
		focusComponent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				focusedBinding = binding;
			}
		});

		if (focusedBinding == null) {
			focusedBinding = binding;
			// transfer the focus, so that the first property's control starts
			// editing automatically.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					focusedBinding.getFocusableControl().requestFocusInWindow();
				}
			});
		}
	}

	@Action(block = Task.BlockingScope.APPLICATION)
	public void cancel() {
		page.closeDetailPage();
	}

	@Action(block = Task.BlockingScope.APPLICATION)
	public void finish() {
		doSave(true);
	}

	@Action(block = Task.BlockingScope.APPLICATION)
	public void save() {
		doSave(false);
	}

	/**
	 * For reviewable documents, finish writes faw:review false and save writes true, with
	 * reviewDate and reviewed set to the same current time and reviewer set to the connected user.
	 */
	protected void doSave(boolean finish) {
		RemoteService remoteService = getRemoteService();
		ElementReference reference = getFormReference().getReference();

		Map<String, Object> properties = model.getValues(true);

		if (reference.hasAspect("P:faw:reviewable")) {
			properties.put("faw:review", !finish);
			Calendar time = Calendar.getInstance();
			properties.put("faw:reviewDate", time);
			properties.put("faw:reviewed", time);
			String username = page.getRemoteService().getConnectionState().getUser().getUserName();
			properties.put("faw:reviewer", username);

		}
		Map<String, Object> propertyValues = getPropertyValues();

		// The remote update runs only when there is something to send; a reviewable document
		// always has the review entries, so it is always updated.
		if (!properties.isEmpty()) {
			reference = remoteService.updateProperties(reference, properties);
			propertyValues = remoteService.getProperties(reference);
		}
		// Without a remote update the model is reset from the cached values; otherwise from the
		// values just fetched for the reference returned by updateProperties.
		model.updateModel(propertyValues);

		saveButton.setEnabled(false);
		// The event carries the reference returned by updateProperties when one was made, else the
		// original.
		page.publishEvent(new ReviewEvent(this, Collections.singletonList(reference)));
		page.closeDetailPage();
	}

	@Action
	public void showInExplorer() {
		getWindow().showPage("repositoryExplorerPage", getFormReference().getReference());
	}

	@Action
	public void view() {
		page.view(getFormReference().getReference());
	}

	@Action
	public void delete() {
		String title = getResourceMap().getString("documentDeleteDialog.title");
		String message = getResourceMap().getString("documentDeleteDialog.message");

		int result = JOptionPane.showConfirmDialog(getRootComponent(), message, title, JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			RemoteService remoteService = getRemoteService();
			FormReference formReference = getFormReference();
			ElementReference reference = formReference.getReference();
			remoteService.delete(reference);
			page.stopEditing();
			page.publishEvent(new ElementReferenceEvent(this, ElementReferenceEvent.ElementReferenceEventType.REMOVE, reference));
		}
	}

	@Action
	public void openSiteDocuments() {
		SiteReference siteReference = getSiteReference();
		if (siteReference == null) {
			return;
		}
		page.getRemoteService().openSitePage(siteReference.getName(), RemoteService.SitePage.DOCLIB, null);
	}

	@Action
	public void editRemote() {
		FormReference formReference = getFormReference();
		ElementReference reference = formReference.getReference();
		if (reference == null) {
			return;
		}
		getRemoteService().edit(reference, null);
	}

	@Action
	public void openRemote() {
		FormReference formReference = getFormReference();
		ElementReference reference = formReference.getReference();
		if (reference == null) {
			return;
		}
		getRemoteService().open(reference, null);
	}

	@Override
	public boolean isDirty() {
		return model != null ? model.isDirty() : false;
	}

	@Override
	public void setSelection(Selection selection) {
		// Selected text replaces the focused field's value and focus moves on, so successive
		// selections fill successive fields. Nothing happens for blank text, no focused binding,
		// or a read-only one.
		String text = prepare(selection);
		if (text != null && focusedBinding != null && !focusedBinding.isReadOnly()) {
			focusedBinding.setControlValue(text);
			transferFocus(focusedBinding);
		}
	}

	/**
	 * Focusing the control first makes transferFocus start from it, which fires focusGained on the
	 * next component and so updates focusedBinding.
	 */
	protected void transferFocus(PropertyBinding<?> binding) {
		// first set the focus, then move to next component.
		// this will force focusGained on the next-components
		Component focusedComponent = binding.getFocusableControl();
		if (!focusedComponent.hasFocus()) {
			focusedComponent.requestFocusInWindow();
		}
		focusedComponent.transferFocus();
	}

	/**
	 * Whitespace runs collapse to single spaces and the ends are trimmed; blank text becomes null.
	 * For example "  a\n  b " becomes "a b".
	 */
	protected String prepare(Selection selection) {
		if (selection == null) {
			return null;
		}
		String text = selection.getSelectionAsText();
		text = StringUtils.normalizeSpace(StringUtils.normalizeSpace(text));
		return StringUtils.trimToNull(text);
	}
}
