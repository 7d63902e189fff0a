package at.faw.alfresco.ezuno.common.transformer.tesseract;

import at.faw.alfresco.ezuno.common.transformer.TransformerSettings;

public class TesseractTransformerSettings implements TransformerSettings {

	/** tesseract page segmentation mode. */
	private int pageSegMode = 3;

	/** language specified for this transformation. */
	private String language;

	/**
	 * Sets the page segmentation mode
	 * 
	 * @param pageSegMode
	 *            page segmentation mode
	 */
	public void setPageSegMode(int pageSegMode) {
		this.pageSegMode = pageSegMode;
	}

	/**
	 * Gets the page segmentation mode
	 * 
	 * @return page segmentation mode
	 */
	public int getPageSegMode() {
		return pageSegMode;
	}

	/**
	 * Sets the language to be used for this transformation.
	 * 
	 * @param language
	 *            language
	 * 
	 * @see TesseractTransformer#getSupportedLanguages()
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Gets the language to be used for this transformation.
	 * 
	 * @return language or <code>null.</code>
	 */
	public String getLanguage() {
		return this.language;
	}

}
