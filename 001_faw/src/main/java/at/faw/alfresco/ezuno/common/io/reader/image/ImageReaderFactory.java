package at.faw.alfresco.ezuno.common.io.reader.image;

import java.util.Map;

import javax.activation.DataSource;

/**
 * Chooses and builds an ImageReader for a DataSource, with optional reader-specific parameters.
 */
public interface ImageReaderFactory {
	
	public boolean isSupported(DataSource source);	
	
	public ImageReader createImageReader(DataSource source, Map<String, ?> parameters);
}
