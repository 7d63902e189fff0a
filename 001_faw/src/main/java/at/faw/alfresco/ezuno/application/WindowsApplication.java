package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.ui.tray.ApplicationTray;
import at.faw.alfresco.ezuno.application.ui.tray.GenericApplicationTray;
import at.faw.swing.plaf.WindowsHiDPISupport;

import de.wim.outldd.OutlookDD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ezuno application variant for Windows.
 * <p>
 * Contains specific support for applications running on Windows machines:
 * <ul>
 * <li>support for high-dpi values.
 * <li>support for drag&amp;drop from MS Outlook.
 * </ul>
 * 
 */
public class WindowsApplication extends BaseApplication {

	/**
	 * Static because it is used from the static initializer, which runs before any instance
	 * exists.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(WindowsApplication.class);

	private static final String OUTLOOKDD_LICENSE = "<OUTLOOKDD_LICENSE_KEY>";

	static {
		initOutlookDnD();
	}

	/**
	 * Load the {@code OutlookDD} drag&amp;drop implementation for Microsoft
	 * Outlook.
	 */
	protected static void initOutlookDnD() {
		// A failed init is only logged, so the application still starts on Windows without Outlook
		// drag and drop.
		try {
			OutlookDD.init(OUTLOOKDD_LICENSE, OutlookDD.MODE_MEMORY_STREAMS);
		} catch (Exception e) {
			logger.error("Error initializing DnD support for MS Outlook", e);
		}
	}

	@Override
	protected ApplicationTray createTray() {
		return new GenericApplicationTray();
	}

	@Override
	protected void doInitialize() {
		// Base initialization runs first, after the Spring context has been refreshed; the HiDPI
		// settings are applied afterwards.
		super.doInitialize();

		WindowsHiDPISupport.apply();
	}

}
