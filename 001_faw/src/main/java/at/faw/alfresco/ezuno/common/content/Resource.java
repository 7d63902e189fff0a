package at.faw.alfresco.ezuno.common.content;

import java.util.Date;

/**
 * Resource of any type, means file or folder.
 *
 */
public interface Resource extends Location {

  public Store getStore();

  public String getName();

  public Date getModified();

  public boolean isFolder();

}
