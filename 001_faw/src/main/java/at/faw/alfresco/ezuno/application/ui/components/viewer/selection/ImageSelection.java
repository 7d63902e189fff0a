/*
 * Holds an image as a selection: the image is returned as given and the text form is always null.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.selection;

import java.awt.image.BufferedImage;

public class ImageSelection implements Selection {
	private BufferedImage image;
	
	/**
	 * The constructor.
	 * 
	 * @param image		The selection.
	 * 
	 */
	public ImageSelection(BufferedImage image){
		super();
		this.image=image;
		
	}
	public BufferedImage getSelectionAsImage(){
		return image;
		
	}
	public String getSelectionAsText(){
		return null;
		
	}
	
}
