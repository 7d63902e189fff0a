/*
 * Supplies PDFImageReader instances for sources whose content type is in its set, which by default
 * holds only the MIME type MimeTypeSupport gives for PDF. The optional parameter map may carry a
 * password under PARAM_PASSWORD.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;

public class PDFImageReaderProvider implements ImageReaderProvider<PDFImageReader> {

	/**
	 * Key looked up in the parameter map passed to createImageReader.
	 */
	public final static String PARAM_PASSWORD = "password";
	
	private Set<String> contentTypes = new HashSet<String>();
	public PDFImageReaderProvider() {
		contentTypes.add(MimeTypeSupport.getMIMEType("PDF"));
	}
	
	/**
	 * Replaces the default set entirely, so the PDF type must be included again if it is still
	 * wanted.
	 */
	public void setContentTypes(Set<String> contentTypes) {
		this.contentTypes = contentTypes;
	}

	@Override
	public boolean isSupported(DataSource source) {
		String contentType = source.getContentType();
		// Exact match on the content type string, so a source that reports the PDF type in any
		// other spelling is rejected.
		return contentTypes.contains(contentType);
	}

	@Override
	public PDFImageReader createImageReader(DataSource source, Map<String, ?> parameters) {
		if (source == null) {
			throw new OperationException("Source must not be null");
		}
		if (!isSupported(source)) {
			throw new OperationException("Not supported content type " + source.getContentType());
		}
		String password = null;
		// With null parameters no password is set. Otherwise a value under PARAM_PASSWORD, if present, is
		// converted to a String and used when the reader loads the document.
		if (parameters != null && parameters.get(PARAM_PASSWORD) != null) {
			password = String.valueOf(parameters.get(PARAM_PASSWORD));
		}
		PDFImageReader pdfImageReader = new PDFImageReader(source, password);
		return pdfImageReader;
	}
}
