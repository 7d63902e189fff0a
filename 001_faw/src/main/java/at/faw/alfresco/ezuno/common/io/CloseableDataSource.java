package at.faw.alfresco.ezuno.common.io;

import java.io.Closeable;

import javax.activation.DataSource;

/**
 * <p>
 * A data source which can be closed.
 * </p>
 *
 */
public interface CloseableDataSource extends DataSource, Closeable {


}
