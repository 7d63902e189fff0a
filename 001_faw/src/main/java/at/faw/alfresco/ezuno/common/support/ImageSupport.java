package at.faw.alfresco.ezuno.common.support;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Static helpers for images.
 */
public class ImageSupport
{
	private ImageSupport()
	{

	}

	/**
	 * Returns the image itself if it is a buffered image, else a copy drawn into a new ARGB image.
	 * A null image gives null.
	 */
	public static BufferedImage toBufferedImage(Image image)
	{
		if(image == null)
		{
			return null;
		}
		if(image instanceof BufferedImage)
		{
			return (BufferedImage) image;
		}
		// ImageIcon waits until the image is loaded, so width and height are known.
		image = new ImageIcon(image).getImage();
		BufferedImage bufferedImage = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		try
		{
			g.drawImage(image, 0, 0, null);
		}
		finally
		{
			g.dispose();
		}
		return bufferedImage;
	}
}
