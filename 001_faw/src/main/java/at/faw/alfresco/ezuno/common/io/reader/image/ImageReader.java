/*
 * Common contract for paged image sources: pages are requested by number and dpi, and close()
 * releases whatever the reader holds.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import java.awt.image.BufferedImage;
import java.io.Closeable;

public interface ImageReader extends Closeable {
	
	boolean isResolutionEnabled();
	
	int getNumberOfPages();
	
	String getImageName();

	BufferedImage getImageForPage(int pageNumber, int dpi);
	
	void close();
}
