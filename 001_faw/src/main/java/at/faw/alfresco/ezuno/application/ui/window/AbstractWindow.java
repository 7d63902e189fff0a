/*
 * Base for a top-level application window that wraps an XFrame and moves between pages taken from
 * a page registry. createControl builds the frame, wires its close and focus listeners, applies
 * title and icons from resources, restores saved geometry, and then lays out the content, with the
 * notification component above the page container. showPage switches the current page through
 * aboutToHide and aboutToShow, publishes a PageChangedEvent and brings the frame forward. close
 * publishes a WindowCloseEvent, saves the geometry to settings and disposes the frame once; in
 * embedded mode show, hide and close do nothing.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.PageRegistry;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.events.ApplicationFocusEvent;
import at.faw.alfresco.ezuno.application.events.PageChangedEvent;
import at.faw.alfresco.ezuno.application.events.WindowCloseEvent;
import at.faw.alfresco.ezuno.application.ui.components.AbstractViewComponent;
import at.faw.alfresco.ezuno.application.ui.components.HideableNotificationComponent;
import at.faw.alfresco.ezuno.application.ui.components.NotificationComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.Page;
import at.faw.alfresco.ezuno.application.ui.pages.PageContainer;
import at.faw.alfresco.ezuno.application.ui.pages.SinglePageContainer;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.IconContainer;
import at.faw.application.ResourceMap;
import at.faw.application.support.Platform;
import at.faw.swing.XFrame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXFrame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWindow extends AbstractViewComponent implements Window {
	private static final Logger logger = LoggerFactory.getLogger(AbstractWindow.class);

	private PageRegistry pageRegistry;
	private PageContainer pageContainer;
	/**
	 * Stays null until showPage receives a non-null page.
	 */
	private Page currentPage;
	
	private NotificationComponent notificationComponent;
	
	private Settings settings;
	/**
	 * Set by close, so that a second close does nothing.
	 */
	private boolean disposed;

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}
	
	protected Settings getSettings() {
		return settings;
	}
	
	protected Setting getSetting(String key) {
		return getSettings().getSetting(key);
	}
	
	public void setNotificationComponent(NotificationComponent notificationComponent) {
		this.notificationComponent = notificationComponent;
	}
	
	protected NotificationComponent getNotificationComponent() {
		// Falls back to a HideableNotificationComponent when none was injected; once
		// buildPageContainer has placed this component's control, a later setter call no longer
		// changes what the frame shows.
		if (notificationComponent == null) {
			notificationComponent = new HideableNotificationComponent();
		}
		return notificationComponent;
	}
	
	@Required
	public void setPageRegistry(PageRegistry pageRegistry) {
		this.pageRegistry = pageRegistry;
	}
	
	@Override
	public PageRegistry getPageRegistry() {
		return pageRegistry;
	}
	
	@Override
	protected XFrame createControl() {
		XFrame frame = ComponentFactory.getInstance().createFrame();
		frame.addWindowListener(new FrameListener());
		// Closing goes only through FrameListener and close, so the geometry is saved before the
		// frame is disposed.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		
		ResourceMap resourceMap = getResourceMap();

        String title = resourceMap.getString("mainFrame.title");
        frame.setTitle(title);
        IconContainer container = resourceMap.getIcons("Application.icon");
        if (container != null) {
        	frame.setIconImages(container.getImages());
        }
		
		frame.addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(WindowEvent e) {
				focusLost();
			}
			
			public void windowGainedFocus(WindowEvent e) {
				focusGained();
			}
		});
		
		restoreState(frame);
		
		buildWindow(frame);
		
		return frame;
	}
	
	@Override
	protected void onControlCreated() {
		// Lets code that holds only the frame find this window; close removes the entry again.
		getControl().getClientProperties().put("window", this);
		super.onControlCreated();
	}
	
	@Override
	public XFrame getControl() {
		return (XFrame)super.getControl();
	}
	
	/**
	 * The menu, tool bar and status bar hooks are empty here and meant for subclasses; the page
	 * container is built last.
	 */
	protected void buildWindow(JFrame frame) {
		buildMenu(frame);
		buildToolBar(frame);
		buildStatusBar(frame);
		buildPageContainer(frame);
	}
	
	protected void buildMenu(JFrame frame) {
		
	}
	
	protected void buildToolBar(JFrame frame) {
		
	}
	
	protected void buildStatusBar(JFrame frame) {
		
	}
	
	protected void buildPageContainer(JFrame frame) {
		// The notification area sits at the top of an inner panel, the page container fills the
		// rest, and the panel takes the center of the content pane.
		Container contentPane = frame.getContentPane();
		
		JComponent contentContainer = ComponentFactory.getInstance().createPanel(new BorderLayout());
		
		contentContainer.add(getNotificationComponent().getControl(), BorderLayout.NORTH);
		
		contentContainer.add(getPageContainer().getControl(), BorderLayout.CENTER);
		contentPane.add(contentContainer, BorderLayout.CENTER);
	}
	
	protected PageContainer getPageContainer() {
		// Created on first use through the overridable createPageContainer, which returns a
		// SinglePageContainer by default.
		if (pageContainer == null) {
			pageContainer = createPageContainer();
		}
		return pageContainer;
	}
	
	protected PageContainer createPageContainer() {
		return new SinglePageContainer();
	}
	
	@Override
	public void showPage() {
		// With no main page in the registry nothing new is shown; a current page still gets
		// aboutToHide but stays current.
		Page page = getPageRegistry().getMainPage();
		showPage(page);
	}
	
	@Override
	public final void showPage(String pageId) {
		Page page = getPageRegistry().getPage(pageId);
		showPage(page);
	}
	
	@Override
	public final void showPage(String pageId, Object input) {
		Page page = getPageRegistry().getPage(pageId);
		showPage(page, input);
	}
	
	protected final void showPage(Page page) {
		showPage(page, null);
	}
	
	protected void showPage(Page page, Object input) {
		Page currentPage = getCurrentPage();
		// Showing the current page again only replaces its input and repeats aboutToShow; the page
		// is not added to the container again and no PageChangedEvent is published.
		if (page != null && page == currentPage) {
			page.setPageInput(input);
			page.aboutToShow();
			show();
		} else {
			if (currentPage != null) {
				currentPage.aboutToHide();
			}
			if (page != null) {
				// The input is set before the page is added and before aboutToShow, and
				// currentPage is updated before aboutToShow, so the page sees its input and sees
				// itself as current. Example: going from page A to page B, A gets aboutToHide,
				// then B is added, becomes current and gets aboutToShow, and the event carries B.
				page.setPageInput(input);
				PageContainer pageContainer = getPageContainer();
				pageContainer.addPage(page);
				this.currentPage = page;
				page.aboutToShow();
				publishEvent(new PageChangedEvent(this.currentPage));
				show();
			}
		}
	}
	
	public Page getPage(String pageId) {
		return getPageRegistry().getPage(pageId);
	}
	
	public Collection<Page> getPages() {
		return getPageRegistry().getPages().values();
	}
	
	@Override
	public Page getCurrentPage() {
		return currentPage;
	}
	
	@Override
	public boolean isCurrentPage(String pageId) {
		Page page = getCurrentPage();
		if (page == null) {
			return false;
		}
		return Objects.equals(page.getPageDescriptor().getId(), pageId);
	}	
	
	private class FrameListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			closeWindow(e);
		}
		
	}
	
	protected void focusGained() {
		// Published as true when the frame gains focus and as false when it loses it.
		publishEvent(new ApplicationFocusEvent(this, true));
	}
	
	protected void focusLost() {
		publishEvent(new ApplicationFocusEvent(this, false));
	}

	@Override
	public void show() {
		// In embedded mode nothing is shown or raised here.
		if (!Platform.isEmbedded()) {
			final XFrame control = getControl();
			control.setState(JFrame.NORMAL);
			if (!control.isVisible()) {
				control.setVisible(true);
			}
			// Turning always-on-top on and then to the configured value lifts the frame above
			// other windows, while leaving the configured setting in force.
			control.setAlwaysOnTop(true);
			control.setAlwaysOnTop(getSetting("setting.application.window.alwaysOnTop").isTrue());
			// toFront is queued, so it runs after the current event has been handled.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					control.toFront();
				}
			});
		}
	}
	
	@Override
	public void hide() {
		// Does nothing in embedded mode or before the frame exists.
		if (!Platform.isEmbedded() && isControlCreated()) {
			XFrame control = getControl();
			control.setState(JFrame.ICONIFIED);
			// On Windows the iconified frame is also made invisible when hideIfIconified is set.
			if (Platform.isWindows() && control.isVisible()) {
				if (getSetting("setting.application.window.hideIfIconified").isTrue()) {
					control.setVisible(false);
				}
			}
		}
	}
	
	@Override
	public boolean isHidden() {
		if (!Platform.isEmbedded() && isControlCreated()) {
			JFrame control = getControl();
			// Counts as hidden when the frame is invisible or iconified; embedded mode and a frame
			// that does not yet exist report false.
			return !control.isVisible() || control.getState() == JFrame.ICONIFIED;
		}
		return false;
	}

	public boolean isDisposed() {
		return disposed;
	}
	
	protected void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}
	
	protected void closeWindow(WindowEvent e) {
		// Hook for subclasses; the default ignores the event and calls close.
		close();
	}
	
	@Override
	public synchronized void close() {
		// The disposed flag set at the end makes later calls do nothing.
		if (!Platform.isEmbedded() && !isDisposed() && isControlCreated()) {
			// The close event goes out before the geometry is saved and the frame is disposed.
			publishEvent(new WindowCloseEvent(this));
			XFrame frame = getControl();
			if (frame != null) {
				saveState(frame);
				frame.getClientProperties().remove("window");
				frame.setVisible(false);
				frame.dispose();
				setDisposed(true);
			}
		}
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	protected void onCreate() {
		// Requires the page registry to be injected; every registered page is given this window
		// through setWindow.
		register(getNotificationComponent());
		register(pageRegistry);
		for (Page page : pageRegistry.getPages().values()) {
			page.setWindow(this);
		}
	}
	
	protected void restoreState(XFrame frame) {
		try {
			// A saved state sets the size and location, applies the extended state only when it is
			// not NORMAL, and switches the frame to a manual start position.
			WindowState state = getSetting("setting.application.window.state").getValue(WindowState.class);		
			if (state != null) {
				frame.setSize(state.getWidth(), state.getHeight());
				frame.setLocation(state.getX(), state.getY());
				if (JFrame.NORMAL != state.getExtendedState()) {
					frame.setExtendedState(state.getExtendedState());
				}		
				frame.setStartPosition(JXFrame.StartPosition.Manual);
			} else {
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				// Without saved state the size follows the screen, with the width clamped to
				// 600..1600 and the height to 400..1000, and the frame is centered. Example:
				// 1920x1080 gives 1371x900, while 3840x2160 gives 2742 and 1800, clamped to
				// 1600x1000.
				int height = Math.min(Math.max((int)(screenSize.height / 1.2), 400), 1000);
				int width = Math.min(Math.max((int)(screenSize.width / 1.4), 600), 1600);
				frame.setSize(width, height);
				frame.setLocationRelativeTo(null);
			}
		} catch (Exception e) {
			logger.error("Failed to restore state", e);
		}
	}
	
	protected void saveState(XFrame frame) {
		// Records size, location and extended state under the same setting that restoreState
		// reads; a failure is logged and does not stop close.
		try {
			WindowState state = new WindowState();
			Dimension size = frame.getSize();
			state.setWidth(size.width);
			state.setHeight(size.height);
			
			/*
			 * java.awt.Component x,y are relative to the parent, except if the
			 * parent window is a frame. Use component.getLocationOnScreen()
			 * for screen coordinates.
			 */
			Point location = frame.getLocation();
			state.setX(location.x);
			state.setY(location.y);
			//can be: JFrame.NORMAL, JFrame.ICONIFIED, JFrame.MAXIMIZED_BOTH, JFrame.MAXIMIZED_VERT, JFrame.MAXIMIZED_HORIZ
			state.setExtendedState(frame.getExtendedState());
			getSetting("setting.application.window.state").setValue(state);
		} catch (Exception e) {
			logger.error("Failed to save state", e);
		} 
	}

}
