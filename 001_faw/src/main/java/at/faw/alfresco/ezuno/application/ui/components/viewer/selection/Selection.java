package at.faw.alfresco.ezuno.application.ui.components.viewer.selection;

import java.awt.image.BufferedImage;

public interface Selection {
	/**
	 * Returns the selection either as {@link BufferedImage image }or as {@link String Text}.
	 * If the selection is hold as image the Text part will return null, vice versa.
	 */
	public BufferedImage getSelectionAsImage();
	/**
	 * Null for image selections, so callers check both getters.
	 */
	public String getSelectionAsText();
	
}
