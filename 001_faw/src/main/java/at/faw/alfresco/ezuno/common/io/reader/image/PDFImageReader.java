/*
 * Renders pages of a PDF to RGB images with PDFBox. The whole document is loaded in the
 * constructor, with an optional password, and stays in memory until close(); the source stream
 * itself is closed right after loading. The page count comes from the loaded document, and each
 * page is rendered at the dpi the caller asks for.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFImageReader extends AbstractImageReader {

	private static Logger logger = LoggerFactory.getLogger(PDFImageReader.class);

	private PDDocument document;
	
	private PDFRenderer renderer;
	
	private String password;
	
	private String name;
	
	public PDFImageReader(DataSource source) {
		this(source, null);
	}

	/**
	 * A wrong password becomes an OperationException with its own message; any other read or parse
	 * error becomes a generic one. The name is taken only after a successful load.
	 */
	public PDFImageReader(DataSource source, String password) {
		this.password = password;
		try (InputStream in = source.getInputStream()) {
			document = PDDocument.load(in, this.password);
			renderer = new PDFRenderer(document);
		} catch (InvalidPasswordException e) {
			throw new OperationException("The password is invalid", e);
		} catch (IOException e) {
			throw new OperationException("Parsing the document failed", e);
		}
		name = source.getName();
	}
	
	/**
	 * Only stores the value. The document has already been loaded by the constructor, so a later
	 * change does not reach it.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
    public boolean isResolutionEnabled() {
        return true;
    }

    @Override
	public int getNumberOfPages() {
		return document.getNumberOfPages();
	}
	
	@Override
	public BufferedImage getImageForPage(int pageNumber, int dpi) {
		try {
			// Render failures are logged and give null rather than an exception. Callers must
			// handle a null image. Page numbers are 1-based, PDFBox counts pages from 0.
			return renderer.renderImageWithDPI(pageNumber - 1, dpi, ImageType.RGB);
		} catch (IOException e) {
			logger.error("Error converting PDF page to image", e);
			return null;
		}
	}
	
	@Override
	public void close() {		
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				throw new OperationException(e);
			}
		}
		document = null;
	}
	
	@Override
	public String getImageName() {
		return name;
	}
}
