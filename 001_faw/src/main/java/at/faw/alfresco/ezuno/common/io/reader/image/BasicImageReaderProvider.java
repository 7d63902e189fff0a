/*
 * Supplies BasicImageReader instances for sources whose content type appears in a set of MIME
 * types shared by all instances of this provider.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import at.faw.alfresco.ezuno.application.exceptions.OperationException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;

public class BasicImageReaderProvider implements ImageReaderProvider<BasicImageReader> {

	/**
	 * Static, so each constructor call adds the ImageIO types to the same set, and setMimeTypes
	 * replaces that set for every instance.
	 */
	private static Set<String> mimeTypes = new HashSet<String>();

	public BasicImageReaderProvider() {
		mimeTypes.addAll(Arrays.asList(BasicImageReader.getSupportedMimeTypes()));
	}

	public static void setMimeTypes(Set<String> mimeTypes) {
		BasicImageReaderProvider.mimeTypes = mimeTypes;
	}

	@Override
	public boolean isSupported(DataSource source) {
		String contentType = source.getContentType();
		return mimeTypes.contains(contentType);
	}

	@Override
	public BasicImageReader createImageReader(DataSource source, Map<String, ?> parameters) {
		if (source == null) {
			throw new OperationException("Source must not be null");
		}
		if (!isSupported(source)) {
			throw new OperationException("Not supported source: " + source.getContentType());
		}
		BasicImageReader basicImageReader = new BasicImageReader(source);
		return basicImageReader;
	}
}
