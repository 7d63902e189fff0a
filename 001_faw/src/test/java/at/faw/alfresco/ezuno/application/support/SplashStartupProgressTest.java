/*
 * Paints the startup progress bar into an in-memory image while no native splash exists. It checks
 * that the filled part of the bottom strip differs in colour from the part still to come.
 */
package at.faw.alfresco.ezuno.application.support;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SplashStartupProgressTest {

    @Test
    void withoutANativeSplashTheBarStandsOutFromTheStrip() {
        // a test JVM has no native splash, as a start without a splash image
        SplashStartupProgress progress = new SplashStartupProgress(10);
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();

        progress.paint(g, new Rectangle(0, 0, 100, 40), 5, null);

        // With 5 of 10 steps done, x=10 is expected to lie in the bar and x=90 beyond it, both on
        // row 38 near the bottom.
        assertNotEquals(image.getRGB(10, 38), image.getRGB(90, 38));
    }
}
