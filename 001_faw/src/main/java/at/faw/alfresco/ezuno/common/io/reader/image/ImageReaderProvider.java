/*
 * Builds one kind of ImageReader for the sources it declares supported through isSupported.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import java.util.Map;

import javax.activation.DataSource;

public interface ImageReaderProvider<R extends ImageReader> {

    public boolean isSupported(DataSource source);

    public R createImageReader(DataSource source, Map<String,?> parameters);
}
