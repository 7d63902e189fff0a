/*
 * A contract for a folder-backed store that creates files, folders and named child containers and
 * supports cleaning and deletion; FileContainerCleaner calls clean(Date) with a cut-off time.
 */
package at.faw.alfresco.ezuno.common.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface FileContainer {

	public File getFolder();

	public File createFile(String name);

	public File createFile(String name, InputStream content) throws IOException;

	public File createFolder() throws IOException;

	public File createFolder(String name) throws IOException;

	public void clean();

	public void delete();

	public void clean(Date date);

	public FileContainer getChildFileContainer();

	public FileContainer getChildFileContainer(String name);
}
