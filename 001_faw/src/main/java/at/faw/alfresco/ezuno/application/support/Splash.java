/*
 * Shows an image in an always-on-top window centred on the screen. The window is built lazily by
 * getControl and cached. show() does nothing on an embedded platform. hide() disposes the window
 * and drops it, so a later call builds a fresh one.
 */
package at.faw.alfresco.ezuno.application.support;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.support.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Splash
{
    private ImageIcon icon;
    private JWindow component;

    public Splash(final ImageIcon icon)
    {
        // A null icon is replaced by an empty ImageIcon, so the rest of the class never has to
        // check for null.
        this.icon = icon == null ? new ImageIcon() : icon;
    }

    /**
     * Calling this when no window exists creates one, not yet visible, so it returns false instead
     * of failing.
     */
    public boolean showing()
    {
        return getControl().isVisible();
    }

    public void show()
    {
        if (!Platform.isEmbedded())
        {
            getControl().setVisible(true);
        }
    }

    public void hide()
    {
        JWindow window = getControl();
        window.setVisible(false);
        window.dispose();
        // Clearing the field makes the next getControl() build a new window instead of reusing the
        // disposed one.
        component = null;
    }

    public JWindow getControl()
    {
        if (component == null)
        {
            component = createControl();
        }
        return component;
    }

    protected JWindow createControl()
    {
        ComponentFactory factory = ComponentFactory.getInstance();
        JWindow window = factory.createWindow();
        JPanel content = (JPanel) window.getContentPane();
        content.setBackground(Color.WHITE);

        int width = icon.getIconWidth();
        int height = icon.getIconHeight();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centred on the screen; for example, a 1920x1080 screen and a 600x400 icon
        // give x = 660 and y = 340.
        int x = (screen.width - width) / 2;
        int y = (screen.height - height) / 2;
        window.setBounds(x, y, width, height);
        JLabel label = new JLabel(this.icon);
        content.add(label, BorderLayout.CENTER);
        window.setAlwaysOnTop(true);
        return window;
    }
}
