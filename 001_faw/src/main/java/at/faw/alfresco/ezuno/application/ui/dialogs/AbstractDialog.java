/*
 * Base for dialogs that build a JDialog, block while it is open, and then report which option
 * closed it. show calls createControl, which gathers header, content and button bar from
 * overridable hooks. It then packs and places the window, runs onShow, and makes it visible; with
 * the default application modality, setVisible returns only after close. The button bar turns each
 * option name into a button from the action map. Each standard action records its name with
 * setOption and calls close, and onFinish then builds the result from getOption. The window close
 * box is routed to cancel.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.events.ExitEvent;
import at.faw.alfresco.ezuno.application.ui.components.AbstractActionComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ApplicationActionMap;
import at.faw.application.ApplicationContext;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.support.Platform;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public abstract class AbstractDialog<R> extends AbstractActionComponent implements Dialog<R> {
	/**
	 * Set by show and cleared by close, so it is non-null only while the dialog is showing.
	 */
	private JDialog control;
	/**
	 * show does not reset it, so it keeps an earlier value until an action sets it again.
	 */
	private String option;
	private String defaultOption;
	/**
	 * Filled in by createButtonBar and read by registerDefaultButton within the same createControl
	 * call.
	 */
	private JButton defaultButton;
	/**
	 * Option names in button order; each must match an action name in the action map to get a
	 * button.
	 */
	private String[] options;
	
	//========================================================================================================
	public AbstractDialog(){
		super();
		defaultOption="ok";
		defaultButton=null;
		options = new String[]{"ok","cancel"};
		
	}
	//========================================================================================================
	public void setOptions(String[] options){
		// Takes effect only if called before show, because the array is read while the button bar
		// is built.
		this.options=options;
		
	}
	//========================================================================================================
	protected String[] getOptions(){
		return options;
		
	}
	//========================================================================================================
	protected JDialog getControl(){
		return control;
		
	}
	//========================================================================================================
	public Result<R> show(Component parentComponent){
		control = createControl(parentComponent);
		// Subclasses can reach the new dialog through getControl here, before it is sized.
		onControlCreated();
		// Packing first gives the dialog its size, which setLocationRelativeTo needs to centre it
		// on the parent.
		control.pack();
		control.setLocationRelativeTo(parentComponent);
		// Runs before setVisible, which blocks for a modal dialog, so start-up work belongs here
		// rather than after show.
		onShow();
		if (Platform.isEmbedded()){
			// In embedded mode the dialog is forced in front of other windows.
			control.setAlwaysOnTop(true);
			control.toFront();
			
		}
		control.setVisible(true);
		// For a modal dialog this runs only after close has disposed the window, so the option is
		// already recorded.
		return onFinish();
		
	}
	//========================================================================================================
	protected void onControlCreated(){
		
	}
	//========================================================================================================
	protected void onShow(){
		
	}
	//========================================================================================================
	protected abstract Result<R> onFinish();
	//========================================================================================================
	public void close(){
		// The null check lets close run more than once, for example from an action and then again
		// from a subclass, without error.
		if (control!=null){
			control.dispose();
			control=null;
			
		}
		
	}
	//========================================================================================================
	protected JDialog createControl(Component parentComponent){
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new BorderLayout());
		control.setBorder(createDialogBorder());
		{
			// The default createHeader returns null, so the north area stays empty unless a
			// subclass supplies one.
			JComponent component = createHeader();
			if (component!=null){
				control.add(component,BorderLayout.NORTH);
				
			}
			
		}
		{
			JComponent component = createContent();
			if (component!=null){
				control.add(component,BorderLayout.CENTER);
				
			}
			
		}
		{
			JComponent component = createButtonBar();
			if (component!=null){
				control.add(component,BorderLayout.SOUTH);
				
			}
			
		}
		// Copies the parent's left-to-right or right-to-left orientation onto the content.
		if (parentComponent!=null){
			control.setComponentOrientation(parentComponent.getComponentOrientation());
			
		}
		// A null parent gives the dialog no owner window.
		Window window = getWindow(parentComponent);
		JDialog dialog = new JDialog(window,getTitle(),getModalityType());
		// The window is not closed directly; windowClosing calls cancel, so the option becomes
		// cancel before close disposes it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event){
				cancel();
				
			}
			
		});
		dialog.getContentPane().add(control);
		// Must follow createButtonBar, called above, because that is where defaultButton is
		// chosen.
		registerDefaultButton(dialog);
		return dialog;
		
	}
	//========================================================================================================
	protected Border createDialogBorder(){
		return Borders.DIALOG;
		
	}
	//========================================================================================================
	protected Window getWindow(Component parentComponent){
		if (parentComponent==null){
			return null;
			
		}
		// A Window is used as it is. Any other component is resolved to its containing window,
		// which may be null if it is not in one.
		if (parentComponent instanceof Window){
			return (Window)parentComponent;
			
		}
		return SwingUtilities.getWindowAncestor(parentComponent);
		
	}
	//========================================================================================================
	protected String getTitle(){
		// The title comes from the dialog.title key in the resource map for the concrete class and
		// AbstractDialog.
		return getResourceMap().getString("dialog.title");
		
	}
	//========================================================================================================
	protected java.awt.Dialog.ModalityType getModalityType(){
		// Application modality is what makes setVisible in show block until the dialog closes.
		return java.awt.Dialog.ModalityType.APPLICATION_MODAL;
		
	}
	//========================================================================================================
	protected JComponent createHeader(){
		return null;
		
	}
	//========================================================================================================
	protected abstract JComponent createContent();
	//========================================================================================================
	protected JComponent createButtonBar(){
		ActionMap actionMap = getActionMap();
		ButtonBarBuilder builder = new ButtonBarBuilder();
		// The leading glue pushes all buttons to the trailing edge.
		builder.addGlue();
		for (String option : getOptions()){
			// An option is skipped if it is hidden, has no action in the map, or yields no button.
			// For example, options copy and ok with default ok make the ok button the default
			// button.
			if (isOptionVisible(option)){
				Action action = actionMap.get(option);
				if (action!=null){
					JButton button = createButton(action);
					if (button!=null){
						builder.addButton(button);
						builder.addRelatedGap();
						// Only a button that is actually added can become the default, so if the
						// default option is skipped there is no default button.
						if (option.equals(getDefaultOption())){
							defaultButton = button;
							
						}
						
					}
					
				}
				
			}
			
		}
		// Leaves 10 pixels between the content and the buttons.
		builder.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		builder.opaque(false);
		return builder.build();
		
	}
	//========================================================================================================
	protected JButton createButton(Action action){
		ComponentFactory factory = ComponentFactory.getInstance();
		return factory.createButton(action);
		
	}
	//========================================================================================================
	protected boolean isOptionVisible(String option){
		// Subclasses return false to leave out an option's button.
		return true;
		
	}
	//========================================================================================================
	public String getDefaultOption(){
		return defaultOption;
		
	}
	
	//========================================================================================================
	public void setDefaultOption(String option){
		// Takes effect only if called before show, since the comparison happens while the button
		// bar is built.
		this.defaultOption=option;
		
	}
	//========================================================================================================
	protected void registerDefaultButton(JDialog dialog){
		// If no option matched the default, the root pane keeps no default button.
		if (this.defaultButton!=null){
			JRootPane rootPane = dialog.getRootPane();
			rootPane.setDefaultButton(defaultButton);
			
		}
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="okEnabled")
	public void ok(){
		// The option is recorded before close so that onFinish can read it once the blocking
		// setVisible returns. The annotation's enabledProperty names isOkEnabled below.
		setOption("ok");
		close();
		
	}
	//========================================================================================================
	public boolean isOkEnabled(){
		// Subclasses override this and the sibling getters to control whether each action is
		// enabled.
		return true;
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="yesEnabled")
	public void yes(){
		setOption("yes");
		close();
		
	}
	//========================================================================================================
	public boolean isYesEnabled(){
		return true;
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="noEnabled")
	public void no(){
		setOption("no");
		close();
		
	}
	//========================================================================================================
	public boolean isNoEnabled(){
		return true;
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="cancelEnabled")
	public void cancel(){
		// Also reached when the user closes the window, through the listener added in
		// createControl.
		setOption("cancel");
		close();
		
	}
	//========================================================================================================
	public boolean isCancelEnabled(){
		return true;
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="shutdownEnabled")
	public void shutdown(){
		setOption("shutdown");
		close();
		// The dialog is closed before the application exit is requested.
		BaseApplication.getInstance().exit(new ExitEvent(this,false));
		
	}
	//========================================================================================================
	public boolean isShutdownEnabled(){
		return true;
		
	}
	//========================================================================================================
	@at.faw.application.Action(block=Task.BlockingScope.NONE, enabledProperty="restartEnabled")
	public void restart(){
		setOption("restart");
		close();
		// Closes the dialog first and then asks the application to restart.
		BaseApplication.getInstance().restart();
		
	}
	//========================================================================================================
	public boolean isRestartEnabled(){
		return true;
		
	}
	//========================================================================================================
	protected at.faw.alfresco.ezuno.application.ui.window.Window getWindow(){
		// This overload returns the application's active window, unlike getWindow(Component),
		// which resolves an AWT owner window.
		return BaseApplication.getInstance().getActiveWindow();
		
	}
	//========================================================================================================
	protected BaseApplication getApplication(){
		return BaseApplication.getInstance();
		
	}
	//========================================================================================================
	protected ApplicationContext getApplicationContext(){
		return getApplication().getContext();
		
	}
	//========================================================================================================
	protected ResourceMap getResourceMap(){
		// Resolved for both the concrete class and AbstractDialog, so subclasses can supply their
		// own keys such as dialog.title.
		return getApplicationContext().getResourceMap(getClass(),AbstractDialog.class);
		
	}
	//========================================================================================================
	protected ApplicationActionMap getActionMap(){
		// Built for AbstractDialog with this instance as the target, so its action methods back
		// the buttons that createButtonBar creates.
		return getApplicationContext().getActionMap(AbstractDialog.class,this);
		
	}
	//========================================================================================================
	protected void setOption(String option){
		this.option=option;
		
	}
	//========================================================================================================
	protected String getOption(){
		return option;
		
	}
	//========================================================================================================
	
}
