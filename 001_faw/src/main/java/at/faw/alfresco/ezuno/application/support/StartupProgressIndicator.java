/*
 * Draws a fixed-colour progress bar and message at the bottom of a given native splash screen. It
 * creates one Graphics2D at construction and reuses it for every update. The splash screen passed
 * in must be non-null.
 */
package at.faw.alfresco.ezuno.application.support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SplashScreen;

/**
 * Utility class used to indicate the progress of long-running task during
 * startup.
 * 
 * 
 */
public class StartupProgressIndicator {
	private final SplashScreen splashScreen;
	private Graphics2D g;

	public StartupProgressIndicator(SplashScreen splashScreen) {
		this.splashScreen = splashScreen;
		setupGraphics();
	}

	private void setupGraphics() {
		// The graphics is created once and never disposed here.
		this.g = splashScreen.createGraphics();
	}

	/**
	 * @param progress
	 *            the progress.
	 * @param progressMessage
	 *            the message to display.
	 */
	public void updateStartupProgress(float progress, String progressMessage) {
		Rectangle splashBounds = splashScreen.getBounds();

		final int progressBarHeight = g.getFontMetrics().getHeight();
		// progress is taken as a fraction of the width; for example, 0.5 on a 500 px wide splash
		// gives 250 px.
		final int progressBarWidth = (int) (splashBounds.width * progress);
		final int progressBarStartY = splashBounds.height - progressBarHeight;

		g.setColor(Color.WHITE);
		g.fillRect(0, progressBarStartY, splashBounds.width, progressBarHeight);

		g.setColor(Color.ORANGE);
		g.fillRect(0, progressBarStartY, progressBarWidth, progressBarHeight);

		g.setColor(Color.BLACK);
		// Graphics.drawString throws a NullPointerException for a null string, so progressMessage
		// must not be null.
		g.drawString(progressMessage, 0, splashBounds.height - 2);

		splashScreen.update();
	}
}
