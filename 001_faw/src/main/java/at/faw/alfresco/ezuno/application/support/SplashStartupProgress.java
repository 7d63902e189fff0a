/*
 * Draws a progress bar and an optional message along the bottom of the JVM's native splash screen
 * during startup. The constructor fetches the splash and creates one Graphics2D that every paint
 * reuses. worked() routes to paint(work, message), which draws only while the splash is visible
 * and then calls update(). The overload paint(g, bounds, work, message) holds the drawing logic,
 * so subclasses can pass their own surface. finished() closes the splash and disposes the
 * graphics.
 */
package at.faw.alfresco.ezuno.application.support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SplashScreen;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to update the splash screen during the startup process.
 *
 */
public class SplashStartupProgress implements StartupProgress
{
    /** Logger. */
    private static Logger logger = LoggerFactory.getLogger(SplashStartupProgress.class);

    /**
     * SplashScreen.getSplashScreen() returns null when the JVM was started without a splash image;
     * all later uses check for this.
     */
    private SplashScreen splashScreen;
    /**
     * Stays null when there is no splash or createGraphics gives nothing; the drawing overload
     * returns early on a null graphics.
     */
    private Graphics2D splashScreenGraphics;
    /**
     * This is the denominator of the progress fraction. With 0, the float division gives Infinity,
     * or NaN when work is also 0, and the int cast then yields Integer.MAX_VALUE or 0 as the bar
     * width.
     */
    private int totalWork;
    private Border border;
    private Color backgroundColor;
    private Color progressBarColor;
    private Color progressMessageColor;

    public SplashStartupProgress(final int totalWork)
    {
        this.totalWork = totalWork;
        this.splashScreen = SplashScreen.getSplashScreen();

        // Default colours, set before the early returns below, because SplashScreenManager also
        // paints its own window with them; the setters replace them.
        Color color = new Color(139, 192, 55);

        this.border = null;
        this.backgroundColor = Color.WHITE;
        this.progressBarColor = color;
        this.progressMessageColor = Color.WHITE;

        if (this.splashScreen == null)
        {
            SplashStartupProgress.logger.info("No splash screen found");
            return;
        }
        this.splashScreenGraphics = this.splashScreen.createGraphics();
        if (this.splashScreenGraphics == null)
        {
            SplashStartupProgress.logger.info("Could not create graphics for splash sceen");
            return;
        }
    }

    public void setBackgroundColor(final Color backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public void setProgressBarColor(final Color progressBarColor)
    {
        this.progressBarColor = progressBarColor;
    }

    public void setProgressMessageColor(final Color progressMessageColor)
    {
        this.progressMessageColor = progressMessageColor;
    }

    public void setBorder(final Border border)
    {
        this.border = border;
    }

    /**
     * This replaces any border set before, including one passed to setBorder.
     */
    public void setLineBorder(final Color color, final int thickness)
    {
        this.border = BorderFactory.createLineBorder(color, thickness);
    }

    @Override
    public void setTotalWork(final int totalWork)
    {
        this.totalWork = totalWork;
    }

    @Override
    public int getTotalWork()
    {
        return this.totalWork;
    }

    protected Graphics2D getSplashScreenGraphics()
    {
        return this.splashScreenGraphics;
    }

    protected SplashScreen getSplashScreen()
    {
        return this.splashScreen;
    }

    @Override
    public void worked(final int work)
    {
        // A null message draws the bar without any text.
        this.worked(work, null);
    }

    /**
     * @param work
     * the work.
     * @param message
     * the message.
     */
    @Override
    public void worked(final int work, final String message)
    {
        paint(work, message);
    }

    protected void paint(final int work, final String message)
    {
        SplashScreen splashScreen = getSplashScreen();
        // Visibility is checked on every call because the splash can be closed before finished()
        // runs.
        if (splashScreen != null && splashScreen.isVisible())
        {
            Graphics2D g = getSplashScreenGraphics();
            Rectangle b = splashScreen.getBounds();
            paint(g, b, work, message);
            // update() is what pushes the drawing on the splash's graphics onto the screen;
            // without it the changes stay off screen.
            splashScreen.update();
        }
    }

    protected void paint(final Graphics2D g, final Rectangle b, final int work, final String message)
    {
        if (g == null)
        {
            return;
        }

        // For example, work 3 of total 10 gives 0.3, which on bounds 400 px wide gives a bar 120
        // px wide; work above the total widens the bar beyond the bounds.
        float worked = (float) work / this.getTotalWork();

        // The bar is one line of the current font tall and sits flush against the bottom edge of
        // the bounds.
        final int progressBarHeight = g.getFontMetrics().getHeight();
        final int progressBarWidth = (int) (b.width * worked);
        final int progressBarStartY = b.height - progressBarHeight;

        g.setColor(this.backgroundColor);
        // The full-width background fill erases the previous bar and text before the new ones are
        // drawn.
        g.fillRect(0, progressBarStartY, b.width, progressBarHeight);

        g.setColor(this.progressBarColor);
        g.fillRect(0, progressBarStartY, progressBarWidth, progressBarHeight);

        g.setColor(this.progressMessageColor);
        if (message != null)
        {
            // The text baseline is 2 px above the bottom, inside the bar, starting at the left
            // edge.
            g.drawString(message, 0, b.height - 2);
        }

        if (this.border != null)
        {
            // The component parameter is used by the paintBorder method of
            // the default border implementations in case
            // java.awt.Component.getWidth() and java.awt.Component.getHeight()
            // don't return the correct size.
            this.border.paintBorder(null, g, 0, 0, b.width, b.height);
        }
    }

    /**
     * Invoked when the undeelying work is done.
     */
    @Override
    public void finished()
    {
        // Closing is skipped when there is no splash or it is already hidden; any exception thrown
        // by close() is logged rather than passed on.
        if (this.splashScreen != null && this.splashScreen.isVisible())
        {
            try
            {
                this.splashScreen.close();
            }
            catch (Exception e)
            {
                SplashStartupProgress.logger.info("Error closing splash sceen");
            }
        }
        // The graphics is disposed whether or not the splash was closed, since it was created in
        // the constructor.
        if (this.splashScreenGraphics != null)
        {
            try
            {
                this.splashScreenGraphics.dispose();
            }
            catch (Exception e)
            {
                SplashStartupProgress.logger.info("Error closing graphics for splash sceen", e);
            }
        }
    }
}
