package at.faw.swing.plaf;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Scales the look and feel's fonts to the screen resolution on Windows when Java itself does not
 * scale the user interface (for example with sun.java2d.uiScale=1). Call it after the look and
 * feel is set.
 */
public final class WindowsHiDPISupport {

    private static final int DEFAULT_DPI = 96;

    private WindowsHiDPISupport() {
    }

    public static void apply() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // Java scales everything itself when the default transform of the screen is scaled.
        AffineTransform transform = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform();
        if (transform.getScaleX() > 1.0) {
            return;
        }
        float factor = Toolkit.getDefaultToolkit().getScreenResolution() / (float) DEFAULT_DPI;
        if (factor <= 1.0f) {
            return;
        }
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();
        // A copy of the keys, since the defaults are changed while walking them.
        for (Object key : new ArrayList<>(defaults.keySet())) {
            Object value = defaults.get(key);
            if (value instanceof FontUIResource) {
                Font font = (Font) value;
                defaults.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * factor)));
            }
        }
    }
}
