/*
 * Holds a string as a selection: the text is returned as given and the image form is always null.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.selection;

import java.awt.image.BufferedImage;

public class TextSelection implements Selection {
	private String text;
	
	/**
	 * The constructor.
	 * 
	 * @param text		The selection.
	 * 
	 */
	public TextSelection(String text){
		super();
		this.text=text;
		
	}
	public BufferedImage getSelectionAsImage(){
		return null;
		
	}
	public String getSelectionAsText(){
		return text;
		
	}
	
}
