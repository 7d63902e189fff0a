/*
 * Lets the user pick a repository folder, starting from a given context path, and returns it as
 * the dialog result. A repository navigator is fetched as a bean and told to publish its events to
 * this dialog. Pin-folder events become the selection and redraw the breadcrumb, while root clicks
 * in the breadcrumb change the selection only. Each selection change refires the action state, so
 * the OK button follows isOkEnabled.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.events.PinFolderEvent;
import at.faw.alfresco.ezuno.application.ui.components.BreadCrumbComponent;
import at.faw.alfresco.ezuno.application.ui.components.RepositoryNavigator;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.swing.XBreadCrumb;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.springframework.context.ApplicationEventPublisher;

/**
 * Implements ApplicationEventPublisher so the navigator's events arrive directly at publishEvent.
 */
public class PathSelectionDialog extends AbstractDialog<ObjectPath> implements ApplicationEventPublisher {
	public static final String SELECTOR_ID = "selectionNavigator";
	private RepositoryNavigator navigator;
	private ObjectPath path;
	private ObjectPath context;
	
	private XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter;
	private BreadCrumbComponent pathComponent;
	
	
	public PathSelectionDialog(ObjectPath context, XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter) {
		this.context = context;
		this.path = context; //Select current context path as default. The selection does not change without navigation
		this.formatter = formatter;
	}
	
	protected ObjectPath getContext() {
		return context;
	}
	
	@Override
	protected JDialog createControl(Component parentComponent) {
		JDialog dialog = super.createControl(parentComponent);
		dialog.setPreferredSize(new Dimension(400,400));
		return dialog;
	}

	@Override
	protected Result<ObjectPath> onFinish() {
		String option = getOption();
		// Returns the last selected path with whatever option closed the dialog, so a cancel still
		// carries a path.
		return new SingleResult<ObjectPath>(option, path);
	}

	@Override
	protected JComponent createContent() {
		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel container = factory.createDialogPanel(new BorderLayout(0,5));
		
		BreadCrumbComponent.BreadCrumbConfig config = new BreadCrumbComponent.BreadCrumbConfig();
		config.setHomeEnabled(false);
		pathComponent = new BreadCrumbComponent(config);
		pathComponent.setFormatter(formatter);
		
		
		
		container.add(factory.setControlBorder(pathComponent.getControl(),1), BorderLayout.NORTH);
		
		// navigator is only assigned here, so onControlCreated depends on createContent having run
		// first.
		navigator = BaseApplication.getInstance().getBean(RepositoryNavigator.class, SELECTOR_ID);
		navigator.setApplicationEventPublisher(this);
		container.add(factory.setControlBorder(navigator.getControl(),1), BorderLayout.CENTER);
		
		pathComponent.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt != null) {
					String property = evt.getPropertyName();
					// Only the breadcrumb's "_rootSelected" changes are handled, and the
					// breadcrumb itself is not refreshed for them.
					if("_rootSelected".equals(property)) {
						ObjectPath path = (ObjectPath) evt.getNewValue();
						onSelectionChanged(path);
					}
				}
			}
		});
		
		// The breadcrumb starts at the context path, matching the default selection.
		updatePathComponent(context);
		
		return container;
	}
	
	@Override
	protected void onControlCreated() {
		super.onControlCreated();
		navigator.refresh();
	}
	
	@Override
	public void publishEvent(Object event) {
		// Events of any other type are dropped.
		if(event instanceof PinFolderEvent) {
			ObjectPath path = ((PinFolderEvent)event).getPath();
			onSelectionChanged(path);
			updatePathComponent(path);
		}
	}
	
	protected void onSelectionChanged(ObjectPath path) {
		this.path = path;
		ActionSupport.fireActionsChanged(this);
	}
		
	protected void updatePathComponent(ObjectPath path) {
		pathComponent.refresh(path);
	}

	@Override
	public boolean isOkEnabled() {
		// With a null context, OK stays disabled until the user pins a folder.
		return path != null;
	}
}
