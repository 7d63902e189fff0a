/*
 * Reads raster images through Java ImageIO from a DataSource. The constructor opens the source
 * stream, picks a reader and counts the images, so a constructed instance holds open resources
 * until close() releases them. Pages are then read on demand by 1-based number.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.IOUtils;

public class BasicImageReader extends AbstractImageReader  {
	private String name;
	private javax.imageio.ImageReader reader;
	private ImageInputStream stream;
	private InputStream input;
	private int pages;

	/**
	 * If anything fails before opened is set, the finally block disposes the reader and closes
	 * both streams. This includes the OperationException for an unknown format, which is not an
	 * IOException and so passes through the catch.
	 */
	public BasicImageReader(DataSource source) {
		boolean opened = false;
		try {
			input = source.getInputStream();
			stream = ImageIO.createImageInputStream(input);
			// Only the first reader ImageIO offers for this stream is used.
			Iterator<javax.imageio.ImageReader> iter = ImageIO.getImageReaders(stream);
			if (!iter.hasNext()) {
				throw new OperationException("No image reader found for type");
			}
			reader = iter.next();
			reader.setInput(stream, false, false);
			// Passing true lets the reader search the whole stream, so the count covers every
			// image it holds rather than failing when the count is not known up front.
			pages = reader.getNumImages(true);
			opened = true;
		} catch (IOException e) {
			throw new OperationException("Error reading image", e);
		} finally {
			if (!opened) {
				if (reader != null) {
					reader.dispose();
				}
				IOUtils.closeQuietly(stream);
				IOUtils.closeQuietly(input);
			}
		}
		name = source.getName();	   
	}
	
	public static String[] getSupportedMimeTypes() {
		return ImageIO.getReaderMIMETypes();
	}
	
	@Override
	public int getNumberOfPages() {
		return pages;
	}
	
	@Override
	public BufferedImage getImageForPage(int pageNumber, int dpi) {
		try {
			ImageReadParam param = reader.getDefaultReadParam();			
			return reader.read(pageNumber-1, param);
		} catch (IOException e) {
			throw new OperationException("Error reading image page: " + pageNumber, e);
		}
	}
	
	@Override
	public void close() {
		reader.dispose();
		IOUtils.closeQuietly(stream);
		IOUtils.closeQuietly(input);
	}
	
	@Override
	public String getImageName() {
		return name;
	}
}
