/*
 * Adds a Swing fallback to the native startup splash. When no native splash is visible, worked()
 * shows a Splash window, and paint() draws the progress bar from the superclass over that window's
 * own painting. Once the work reaches the total, or when finished() is called, the window is
 * hidden. After that, paint falls back to the native splash path.
 */
package at.faw.alfresco.ezuno.application.support;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SplashScreen;

import javax.swing.ImageIcon;

/**
 * Helper class to update the splash screen during the startup process.
 *
 */
public class SplashScreenManager extends SplashStartupProgress
{
    private Splash internalSplash;

    public SplashScreenManager(final int totalWork, final ImageIcon image)
    {
        super(totalWork);
        // createSplash is called from the constructor, so an override runs before a subclass's own
        // fields are initialised.
        this.internalSplash = createSplash(image);
    }

    protected Splash createSplash(final ImageIcon image)
    {
        return new Splash(image);
    }

    protected boolean isNativeSplashVisible()
    {
        SplashScreen s = getSplashScreen();
        return s != null && s.isVisible();
    }

    public Splash getInternalSplash()
    {
        return this.internalSplash;
    }

    @Override
    public void worked(final int work, final String message)
    {
        Splash splash = getInternalSplash();
        // The fallback window is shown only while the native splash is not visible.
        if (!isNativeSplashVisible() && !splash.showing())
        {
            splash.show();
        }
        if (work >= this.getTotalWork())
        {
            // The window is hidden before super.worked paints, so the last paint finds showing()
            // false and goes to the native-splash path.
            hideInternalSplash();
        }
        super.worked(work, message);
    }

    @Override
    protected void paint(final int work, final String message)
    {
        Splash splash = getInternalSplash();
        if (splash.showing())
        {
            Component c = splash.getControl();
            // getGraphics() returns null while the window is not displayable, and in that case
            // nothing is drawn.
            Graphics2D g = (Graphics2D) c.getGraphics();
            if (g != null)
            {
                try
                {
                    Rectangle b = c.getBounds();
                    // The window's own content is repainted first, which wipes the previous bar
                    // and message, and then the new progress is drawn over it.
                    c.paint(g);
                    super.paint(g, b, work, message);
                }
                finally
                {
                    g.dispose();
                }
            }
        }
        else
        {
            super.paint(work, message);
        }
    }

    protected void hideInternalSplash()
    {
        Splash splash = getInternalSplash();
        if (splash.showing())
        {
            splash.hide();
        }
    }

    @Override
    public void finished()
    {
        hideInternalSplash();
        super.finished();
    }
}
