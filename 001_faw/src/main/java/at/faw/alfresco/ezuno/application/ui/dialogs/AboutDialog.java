/*
 * Shows the About view for the given settings, descriptor and license info, with copy and ok
 * buttons. The result carries only the option that closed the dialog.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.license.LicenseInfo;
import at.faw.alfresco.ezuno.application.ui.components.AboutComponent;
import at.faw.application.Action;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class AboutDialog extends AbstractDialog<Void> {
	private AboutComponent aboutComponent;
	
	//========================================================================================================
	public AboutDialog(Settings settings,ApplicationDescriptor applicationDescriptor,LicenseInfo licenseInfo){
		super();
		aboutComponent = new AboutComponent(settings,applicationDescriptor,licenseInfo);
		// Replaces the inherited ok and cancel options; the array order is the button order.
		setOptions(new String[]{"copy","ok"});
		
	}
	//========================================================================================================
	@Override
	protected Result<Void> onFinish(){
		// The payload is always null. The option is ok, or cancel when the window is closed; copy
		// sets none.
		return new SingleResult<Void>(getOption(),null);
		
	}
	//========================================================================================================
	@Override
	protected JDialog createControl(Component parentComponent){
		JDialog control = super.createControl(parentComponent);
		// Keeps the natural width but fixes the height at 400, and show then packs the dialog to
		// this size.
		control.setPreferredSize(new Dimension(control.getPreferredSize().width,400));
		return control;
		
	}
	//========================================================================================================
	@Override
	protected JComponent createContent(){
		// createContent runs on every show, so refreshing here makes each showing reflect current
		// data.
		aboutComponent.refresh();
		return aboutComponent.getControl();
		
	}
	//========================================================================================================
	@Action
	public void copy(){
		// Leaves the dialog open and records no option.
		aboutComponent.copy();
		
	}
	//========================================================================================================
	
}
