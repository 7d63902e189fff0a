/*
 * Converts any image to black and white by drawing it at the origin onto a new TYPE_BYTE_BINARY
 * image of the same size, which holds two colours per pixel.
 */
package at.faw.alfresco.ezuno.common.io.writer.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageIOUtils {

    public static BufferedImage monochrome(BufferedImage image) {
        BufferedImage monochrome = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = monochrome.createGraphics();
        g.drawImage(image, 0, 0, null);
        return monochrome;
    }
}
