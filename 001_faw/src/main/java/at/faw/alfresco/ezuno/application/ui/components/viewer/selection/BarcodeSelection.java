/*
 * Wraps a ZXing decode result as a text-only selection: the text is the decoded text and the image
 * form is always null.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.selection;

import com.google.zxing.Result;

import java.awt.image.BufferedImage;

public class BarcodeSelection implements Selection {
	private Result result;
	
	/**
	 * The constructor.
	 * 
	 * @param result			The selection.
	 */
	public BarcodeSelection(Result result){
		super();
		this.result=result;
		
	}
	public BufferedImage getSelectionAsImage(){
		return null;
		
	}
	public String getSelectionAsText(){
		return result.getText();
		
	}
	
}
