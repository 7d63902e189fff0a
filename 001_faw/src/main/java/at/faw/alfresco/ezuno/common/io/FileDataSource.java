package at.faw.alfresco.ezuno.common.io;

import java.io.File;

/**
 * 
 * <p>
 * A data source which can deliver a reference to a file.
 * </p>
 *
 */
public interface FileDataSource {
    /**
     * 
     * @return Reference to the data of the data source as {@link File}
     */
    File getFile();

}
