/*
 * License dialog that blocks every registered window while it is open and unblocks them in
 * onFinish. Services are taken from the application at construction, and the user's administrator
 * status decides which options appear. The content describes the license status and offers either
 * a link that requests activation or a link to a help page; once activation is requested, an
 * ActivationListener checks every ten seconds and calls restart when the license service reports
 * activation. OK and Cancel both call shutdown, so dismissing the dialog ends the application.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ApplicationStatus;
import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitorAdapter;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.events.ExitEvent;
import at.faw.alfresco.ezuno.application.license.LicenseInfo;
import at.faw.alfresco.ezuno.application.license.LicenseService;
import at.faw.alfresco.ezuno.application.license.LicenseStatus;
import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.window.BaseWindow;
import at.faw.alfresco.ezuno.application.ui.window.WindowUtils;
import at.faw.alfresco.ezuno.service.ProjectService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDialog extends AbstractDialog<Object>
{
	private static final Logger logger = LoggerFactory.getLogger(LicenseDialog.class);

	/**
	 * Each option name matches an action method of the same name below.
	 */
	public static String SHOW_LICENSE_OPTION = "showLicense";
	public static String UPLOAD_LICENSE_OPTION = "uploadLicense";
	public static String LOGIN_OPTION = "login";

	private RemoteService remoteService;
	private ProjectService projectService;
	private LicenseService licenseService;
	private ApplicationDescriptor applicationDescriptor;
	private Settings settings;
	private LicenseInfo info;
	
	public LicenseDialog(LicenseInfo info)
	{
		this.info = info;
		
		remoteService = BaseApplication.getInstance().getBean(RemoteService.class);
		settings = BaseApplication.getInstance().getBean(Settings.class);
		projectService = BaseApplication.getInstance().getBean(ProjectService.class);
		applicationDescriptor = BaseApplication.getInstance().getBean(ApplicationDescriptor.class);
		licenseService = BaseApplication.getInstance().getBean(LicenseService.class);
		
		// Options are inserted at index 0, which reverses their order: administrators get
		// showLicense, uploadLicense, login, restart, shutdown, and everyone else gets login,
		// shutdown.
		List<String> options = new ArrayList<String>();
		options.add(LicenseDialog.SHUTDOWN_OPTION);
		if(remoteService.isAdministrator())
		{
			options.add(0, LicenseDialog.RESTART_OPTION);
			options.add(0, LicenseDialog.LOGIN_OPTION);
			options.add(0, LicenseDialog.UPLOAD_LICENSE_OPTION);
			options.add(0, LicenseDialog.SHOW_LICENSE_OPTION);
		}
		else
		{
			options.add(0, LicenseDialog.LOGIN_OPTION);
		}
		
		setOptions(options.toArray(new String[options.size()]));
	}
	
	protected Settings getSettings()
	{
		return settings;
	}

	protected RemoteService getRemoteService()
	{
		return remoteService;
	}

	protected ProjectService getProjectService()
	{
		return projectService;
	}

	protected ApplicationDescriptor getApplicationDescriptor()
	{
		return applicationDescriptor;
	}

	public LicenseService getLicenseService()
	{
		return licenseService;
	}

	protected LicenseInfo getInfo()
	{
		return info;
	}

	@Override
	protected void onShow()
	{
		super.onShow();
		
		WindowUtils.blockAll(BaseApplication.getInstance().getWindowRegistry());
	}
	
	@Override
	protected Result<Object> onFinish()
	{
		WindowUtils.unblockAll(BaseApplication.getInstance().getWindowRegistry());

		return new SingleResult<Object>(getOption(), null);
	}
	
	/**
	 * Builds HTML so the label can show line breaks and bold text. With status NOT_ACTIVATED and
	 * activation requested, only the success text appears; otherwise the failure text is followed
	 * by a bold status label whose key is built from the status, for example
	 * licenseStatus.NOT_ACTIVATED.label.
	 */
	protected String getLabel(LicenseInfo info, boolean activationRequested)
	{
		ResourceMap resourceMap = getResourceMap();
		LicenseStatus status = info.getLicenseStatus();
		
		
		StringBuilder sb;
		
		if(info.getLicenseStatus()==LicenseStatus.NOT_ACTIVATED && activationRequested)
		{
			sb = new StringBuilder();
			sb.append("<html>");
			sb.append("<body>");
			sb.append(resourceMap.getString("license.validation.activate.success.description"));
			sb.append("<br/><br/>");
			sb.append("</body>");
			sb.append("</html>");
			return sb.toString();
		}
		else
		{
			sb = new StringBuilder();
			sb.append("<html>");
			sb.append("<body>");
			sb.append(resourceMap.getString("license.validation.failed.description"));
			sb.append("<br/><br/>");
			sb.append("<b>");
			String licenseStatusKey = new StringBuilder("licenseStatus.").append(status.name()).append(".label").toString();
			sb.append(resourceMap.getString(licenseStatusKey));
			sb.append("</b>");
			sb.append("<br/><br/>");
			sb.append("</body>");
			sb.append("</html>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Every button gets its text as a tooltip, and buttons with an icon show only the icon, so the
	 * tooltip carries their name.
	 */
	@Override
	protected JButton createButton(Action action)
	{
		JButton button = super.createButton(action);

		button.setToolTipText(button.getText());

		if(button.getIcon()!=null)
		{
			button.setHideActionText(true);
		}
		return button;
	}

	@Override
	protected JComponent createContent()
	{
		final ResourceMap resourceMap = getResourceMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		final JPanel panel = factory.createDialogPanel(new BorderLayout());
		
		final LicenseInfo info = getInfo();
		
		final boolean activationRequested = getLicenseService().isActivationRequested();
		
		// Polling also starts when activation was requested in an earlier session, not only after
		// a click on the link.
		if(activationRequested)
		{
			// Poll until the license has been activated
			new ActivationListener().start();
		}
		
		final JLabel label = factory.createLabel(getLabel(info, activationRequested), JLabel.LEADING);
		panel.add(label, BorderLayout.NORTH);
	
		final JXHyperlink link = factory.createHyperlink();
		if(info.getLicenseStatus()==LicenseStatus.NOT_ACTIVATED && !activationRequested)
		{
			link.setText(resourceMap.getString("license.validation.activate.request.action"));
			link.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The link is disabled at once, so repeated clicks cannot send more than one
					// activation request.
					link.setText(resourceMap.getString("license.validation.activate.requesting.action"));
					link.setEnabled(false);

					// The request runs as a background task; only on success does polling start,
					// the label switch to the requested text and the link disappear.
					BaseApplication.getInstance().getContext().getTaskService().execute(new SimpleApplicationTask()
					{
						@Override
						protected Object doInBackground() throws Exception
						{
							getLicenseService().requestActivation();
							return null;
						}

						@Override
						protected void succeeded(Object result)
						{
							new ActivationListener().start();
							label.setText(getLabel(info, true));
							link.setVisible(false);
						}
					});
				}
			});
		}
		else
		{
			link.setText(resourceMap.getString("license.validation.failed.action"));
			link.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					LicenseStatus status = info.getLicenseStatus();

					String page = "/articles/208813109";
					// The topic follows the status read at click time, for example
					// LICENSE_NOT_ACTIVATED.
					String topic = "LICENSE_"+status.name();
					getProjectService().openProjectHelpPageInBrowser(page, topic);
				}
			});
		}
		panel.add(link, BorderLayout.SOUTH);
		
		return panel;
	}
	
	@at.faw.application.Action
	public void login()
	{
		// Assumes the dialog's window is a BaseWindow. A RESTART or SHUTDOWN status from the login
		// dialog restarts or exits the application; any other status leaves this dialog open.
		BaseWindow window = (BaseWindow)getWindow();
		ApplicationStatus status = window.showLoginDialog();
		
		if(status==ApplicationStatus.RESTART)
		{
			getApplication().restart();
		}
		else if(status==ApplicationStatus.SHUTDOWN)
		{
			getApplication().exit(new ExitEvent(this, false));
		}
	}

	@at.faw.application.Action
	public void showLicense()
	{
		LicenseInfo info = getInfo();
		AboutDialog dialog = new AboutDialog(getSettings(), applicationDescriptor, info);
		dialog.show(getWindow().getControl());
	}
	
	@at.faw.application.Action
	public void uploadLicense()
	{
		// Offers only files ending in lic or l4j; if the chooser is cancelled, nothing happens.
		JFileChooser fileChooser = new JFileChooser();
		FileFilter filter = new FileNameExtensionFilter("License Files", "lic", "l4j");
		fileChooser.setFileFilter(filter);
		int returnValue = fileChooser.showOpenDialog(getWindow().getControl());
		if(returnValue==JFileChooser.APPROVE_OPTION)
		{
			File licenseFile = fileChooser.getSelectedFile();
			logger.debug("License file selected: {}", licenseFile);
			
			getLicenseService().uploadLicense(licenseFile, new ProgressMonitorAdapter()
			{
				@Override
				public ProgressMonitorAdapter complete()
				{
					// restart is called only when the upload's progress monitor reports
					// completion.
					LicenseDialog.this.restart();
					return super.complete();
				}
			});
		}
	}
	
	@Override
	public void cancel()
	{
		shutdown();
	}
	
	@Override
	public void ok()
	{
		shutdown();
	}	

	/**
	 * Each instance runs on its own Timer; a TimerTask can be scheduled only once, so callers
	 * create a new instance for each start.
	 */
	protected class ActivationListener extends TimerTask
	{
		private Timer timer;
		private boolean running;

		public void start()
		{
			timer = new Timer();
			// The first check runs immediately, then every 10000 ms on the timer's background
			// thread.
			timer.schedule(this, 0, 10000);
		}

		public void stop()
		{
			// The null check lets stop be called before start.
			if(timer!=null)
			{
				timer.cancel();
			}
		}

		public void run()
		{
			// The running flag skips a run while the previous one is still busy.
			if(!running)
			{
				try
				{
					running = true;
					runInBackground();
				}
				finally
				{
					running = false;
				}
			}
		}

		/**
		 * Activation is checked only while online. Once activation is found, the timer is
		 * cancelled and restart is handed to the event thread, since this code runs on the timer
		 * thread.
		 */
		protected void runInBackground()
		{
			if(getRemoteService().isOnline())
			{
				if(getLicenseService().isActivated())
				{
					stop();

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							activated();
						}
					});
				}
			}
		}

		protected void activated()
		{
			LicenseDialog.this.restart();
		}

	}
}
