/*
 * Labels forms using the element type of the form's type id, fetched from the remote service on
 * every call. Description and tooltip requests get the form description; every other label type
 * gets the form name. Forms have no icon.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.support.FormsSupport;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.service.RemoteService;

import javax.swing.Icon;

public class FormLabelProvider extends AbstractConfigurableLabelProvider<Form> {

	private RemoteService remoteService;

	public FormLabelProvider(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	@Override
	public String getLabel(Form form, LabelType type) {
		if (form == null) {
			return null;
		}
		// A null form type would fail here, because only the form itself is checked for null.
		ElementType elementType = remoteService.getElementType(form.getType().getId());
		switch (type) {
		case DESCRIPTION:
		case TOOLTIP:
			return FormsSupport.getFormDescription(form, elementType);
		default:
			return FormsSupport.getFormName(form, elementType);
		}
	}

	@Override
	public Icon getIcon(Form value, IconType type, int size) {
		return null;
	}

}
