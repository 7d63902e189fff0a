package at.faw.alfresco.ezuno.application;

import at.faw.alfresco.ezuno.application.theme.OSThemeDetector;
import at.faw.alfresco.ezuno.application.ui.support.Colors;
import at.faw.alfresco.ezuno.application.ui.window.BaseWindow;
import at.faw.alfresco.ezuno.common.support.ImageSupport;
import at.faw.application.ResourceMap;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Taskbar;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Mac OS X-specific implementation of the application.
 */
public class MacApplication extends BaseApplication {

    /**
     * Enables the screen menu bar and applies the Mac OS accent color to the look and feel, if available.
     */
    public static void setup() {
        // Must run before the application is created. With override false, a value already given
        // on the command line is kept.
        setUseScreenMenuBar(true);
        Color color = OSThemeDetector.getMacOSAccentColor();
        // The accent color is applied only when one is detected. Otherwise FlatLaf keeps its
        // defaults.
        if (color != null) {
            FlatLaf.setGlobalExtraDefaults(Collections.singletonMap("@accentColor", Colors.convertColorToRGB(color)));
        }
    }

    @Override
    protected void doInitialize() {
        // The superclass hook runs first.
        super.doInitialize();

        ResourceMap resourceMap = getResourceMap();

        Desktop desktop = Desktop.getDesktop();
        desktop.setPreferencesHandler(new PreferencesHandler() {

            @Override
            public void handlePreferences(PreferencesEvent e) {
                getWindowRegistry().getActiveWindow().showPage("preferencesPage");
            }
        });
        desktop.setOpenFileHandler(new OpenFilesHandler() {

            @Override
            public void openFiles(OpenFilesEvent e) {
                if (e == null) {
                    return;
                }
                // Only the first file is used. An empty list does nothing.
                Iterator<File> iter = e.getFiles().iterator();
                File file = iter.hasNext() ? iter.next() : null;
                if (file != null) {
                    String[] args = new String[] { file.getAbsolutePath() };
                    // Before the application is ready, the path replaces the stored startup
                    // arguments, and the consumeArgs calls in doStartup and ready pick it up.
                    if (isReady()) {
                        consumeArgs(args);
                    } else {
                        BaseApplication.provideArgs(args, true);
                    }
                }
            }
        });
        desktop.setOpenURIHandler(new OpenURIHandler() {

            @Override
            public void openURI(OpenURIEvent e) {
                if (e == null) {
                    return;
                }
                URI uri = e.getURI();
                if (uri == null) {
                    return;
                }
                // The URI is handled as a link string, just like a command-line argument.
                String commandLink = uri.toString();
                String[] args = new String[] { commandLink };
                if (isReady()) {
                    consumeArgs(args);
                } else {
                    BaseApplication.provideArgs(args, true);
                }
            }
        });
        desktop.setQuitHandler(new QuitHandler() {

            @Override
            public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                // Quitting uses the application's own exit path, so the tray is removed and
                // settings are saved.
                BaseApplication.getInstance().quit();
            }
        });
        desktop.setAboutHandler(new AboutHandler() {

            @Override
            public void handleAbout(AboutEvent e) {
                // Assumes the active window is a BaseWindow. Any other type fails the cast.
                BaseWindow window = (BaseWindow) getWindowRegistry().getActiveWindow();
                window.openAbout();
            }
        });

        Taskbar taskbar = Taskbar.getTaskbar();
        // The dock icon is optional. Without the resource the system default stays.
        ImageIcon dockIcon = resourceMap.getImageIcon("Application.icon.dock");
        if (dockIcon != null) {
            BufferedImage dockImage = ImageSupport.toBufferedImage(dockIcon.getImage());
            taskbar.setIconImage(dockImage);
        }
    }

    @Override
    protected void doStartup() {
        ResourceMap resourceMap = getResourceMap();
        // Every "laf." key is copied to UIManager with the prefix stripped, e.g. "laf.Button.arc"
        // becomes "Button.arc" with a String value. This happens before super.doStartup opens the
        // main window.
        for (String key : resourceMap.keySet()) {
            if (key.startsWith("laf.")) {
                String value = resourceMap.getString(key);
                UIManager.put(StringUtils.substringAfter(key, "laf."), value);
            }
        }
        super.doStartup();
    }

    /**
     * Sets the com.apple.mrj.application.apple.menu.about.name system property. The
     * "About ..."menu item for the application will now have the given name.
     *
     * @param aboutMenuName
     *            The new name of the "About ..." menu item
     */
    public static void setAboutMenuName(String aboutMenuName) {
        // With override true, this always replaces an existing value.
        putProperty("com.apple.mrj.application.apple.menu.about.name", aboutMenuName, true);
    }

    /**
     * Use brushMetalLook.
     *
     * @param rootPane
     *            the root pane, must not yet be realized
     * @param brushMetalLook
     *            whether to set the brushMetalLook (on Mac OS X only)
     *
     * @throws IllegalArgumentException
     *             if the {@code rootPane}'s {@link JRootPane#isValid()} returns {@code true}
     */
    public static void setBrushMetalLook(JRootPane rootPane, boolean brushMetalLook) {
        // The root pane must not be realized yet.
        if (rootPane.isValid()) {
            throw new IllegalArgumentException(
                    "This method only works if the" + "given JRootPane has not yet been realized.");
        }
        putProperty("apple.awt.brushMetalLook", String.valueOf(brushMetalLook), false);
        rootPane.putClientProperty("apple.awt.brushMetalLook", brushMetalLook);
    }

    /**
     * Toggles the useScreenMenuBar property for Mac OS X. This affects the presentation of swing Menus both for JMenuBar and JMenu's parented to a JDesktopPane.
     *
     * @param useScreenMenuBar
     *            whether to show menu on OS X menu bar
     */
    public static void setUseScreenMenuBar(boolean useScreenMenuBar) {
        putProperty("apple.laf.useScreenMenuBar", String.valueOf(useScreenMenuBar), false);
    }

    /**
     * Sets the Mac OS X {@code apple.awt.application.appearance} property to {@code "system"}, so the application follows the system appearance.
     */
     public static void setApplicationSystemAppearance() {
        putProperty("apple.awt.application.appearance", "system", true);
     }

    /**
     * With override false, an existing value, e.g. one set with -D, is left in place.
     */
    private static void putProperty(String property, String value, boolean override) {
        if (override || System.getProperty(property) == null) {
            System.setProperty(property, value);
        }
    }

}
