package at.faw.alfresco.ezuno.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.descriptor.ApplicationDescriptor;
import at.faw.alfresco.ezuno.application.exceptions.handler.ExceptionHandlerRegistry;
import at.faw.alfresco.ezuno.application.ui.window.GenericWindow;
import at.faw.alfresco.ezuno.application.ui.window.WindowRegistry;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Application;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Loads the client's Spring context the way the start on Linux does (GenericApplication's
 * initialize, same config locations) and gets the beans the start needs. Needs a display
 * (xvfb-run) for the splash screen.
 */
class StartupContextTest {

    @Test
    void contextHoldsTheBeansOfTheStartAndKeepsTheLicenceCheck(@TempDir Path home) {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        GenericApplication application = Application.getInstance(GenericApplication.class);
        application.initialize(new String[0]);
        try (ConfigurableApplicationContext context = application.getSpringContext()) {
            Settings settings = context.getBean(Settings.class);
            assertEquals("http://localhost:8080/alfresco/api/-default-/public/cmis/versions/1.1/browser",
                    settings.getSetting("setting.repository.cmis.url").getValue());
            assertTrue(settings.getSetting("setting.license.validation").isTrue());
            assertEquals(0, settings.getSetting("setting.license.freeUsers").getInteger());
            assertNotNull(context.getBean(RemoteService.class));
            assertNotNull(context.getBean(ApplicationDescriptor.class).getConfigurationDescriptor());
            assertNotNull(context.getBean(ExceptionHandlerRegistry.class).getRootExceptionHandler());
            assertNotNull(context.getBean(LinkService.class));
            assertNotNull(context.getBean(DesktopService.class));
            assertInstanceOf(GenericWindow.class, context.getBean(WindowRegistry.class).getMainWindow());
        } finally {
            application.getStartupProgress().finished();
            System.setProperty("user.home", userHome);
        }
    }
}
