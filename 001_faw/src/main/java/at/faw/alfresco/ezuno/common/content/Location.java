package at.faw.alfresco.ezuno.common.content;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

/**
 * Support hierarchical location with relative path for any content.
 *
 */
public interface Location {

  public ObjectPath getPath();

}
