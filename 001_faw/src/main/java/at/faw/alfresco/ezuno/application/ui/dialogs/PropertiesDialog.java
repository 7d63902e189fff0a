/*
 * Edits the properties of one or more element references through a form component and saves them
 * in a background task. The form is looked up from a list of form ids ending with "defaultForm",
 * using the first reference. OK is enabled only while the component reports changes that are both
 * dirty and valid. The dialog closes only after the save task succeeds, returning the references.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.components.PropertiesComponent;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FormReference;
import at.faw.alfresco.ezuno.service.FormService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.Task;
import at.faw.application.TaskEvent;
import at.faw.application.TaskListener;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.LayoutStyle;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class PropertiesDialog extends AbstractDialog<List<ElementReference>> {
	private PropertiesComponent component;
	private RemoteService remoteService;
	private FormReference formReference;
	private boolean complete = false;
	
	public PropertiesDialog(RemoteService remoteService, ElementReference...references) {
		// With no form id given, only "defaultForm" is requested.
		this(remoteService, new String[]{"defaultForm"}, references);
	}
	
	public PropertiesDialog(RemoteService remoteService, String formId, ElementReference...references) {
		// The given form id is listed before "defaultForm".
		this(remoteService, new String[]{formId, "defaultForm"}, references);
	}
	
	public PropertiesDialog(RemoteService remoteService, String[] formIds, ElementReference...references) {
		this.remoteService = remoteService;
		// Forms are resolved against references[0] only, so at least one reference is required; an
		// empty array throws ArrayIndexOutOfBoundsException.
		Forms forms = getFormService().getForms(formIds, references[0]);
		formReference = new FormReference(forms, references);
		
		setOptions(new String[]{"ok", "cancel"});
	}
	
	protected FormService getFormService() {
		return BaseApplication.getInstance().getBean(FormService.class);
	}

	@Override
	protected Result<List<ElementReference>> onFinish() {
		// Returns the form reference's references together with the chosen option.
		return new ListResult<ElementReference>(getOption(), formReference.getReferences());
	}
	
	@Override
	@Action(block=Task.BlockingScope.NONE, enabledProperty="okEnabled")
	public void ok() {
		// The save blocks the whole application over this dialog, and the user cannot unblock it.
		PropertiesComponent.SaveTask task = component.save();
		task.setUserCanUnblock(false);
		BaseApplication.getInstance().executeTask(task, Task.BlockingScope.APPLICATION, getControl());
		
		// On success the option becomes "ok" and the dialog closes; on failure nothing here
		// reacts, so the dialog stays open.
		task.addTaskListener(new TaskListener.Adapter<FormReference, Runnable>() {
			@Override
			public void succeeded(TaskEvent<FormReference> event) {
				PropertiesDialog.this.setOption("ok");
				PropertiesDialog.this.close();
			}
		});
	}
	
	@Override
	public boolean isOkEnabled() {
		return super.isOkEnabled() && complete ;
	}
	
	@Override
	protected JComponent createContent() {
		component = new PropertiesComponent(remoteService, formReference, false);
		component.addModelChangedListener(new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Recomputed on each model change, and fireActionsChanged makes the ok action read
				// isOkEnabled again.
				PropertiesDialog.this.complete = component.isDirty() && component.isValid();
				ActionSupport.fireActionsChanged(PropertiesDialog.this);
			}
		});
		// Hides the component's own actions, leaving the dialog buttons.
		component.setShowActions(false);		

		JComponent control = component.getControl();
		control.setPreferredSize(new Dimension(600,600));
		
		return control;
	}
	
	@Override
	protected Border createDialogBorder() {
		// Keeps the dialog's vertical margins but sets the horizontal margins to zero.
		return Borders.createEmptyBorder(LayoutStyle.getCurrent().getDialogMarginY(), Sizes.ZERO, LayoutStyle.getCurrent().getDialogMarginY(), Sizes.ZERO);
	}
	

}
