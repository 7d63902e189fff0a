/*
 * Chooses the platform-specific Window implementation and fetches it from the Spring application
 * context, which Spring injects through setApplicationContext, so create must only be called after
 * the context has been set.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.application.support.Platform;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Default implementation of the {@link WindowFactory}
 *
 */
public class WindowFactoryImpl implements WindowFactory, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public Window create() {
        // Outlook is tested before the operating-system checks, so it wins whenever it reports
        // true, and any unrecognised platform falls back to GenericWindow.
        if (Platform.isOutlook()) {
            return applicationContext.getBean(OutlookWindow.class);
        } else if (Platform.isMacOSX()) {
            return applicationContext.getBean(MacWindow.class);
        } else if (Platform.isWindows()) {
            return applicationContext.getBean(WindowsWindow.class);
        } else {
            return applicationContext.getBean(GenericWindow.class);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
