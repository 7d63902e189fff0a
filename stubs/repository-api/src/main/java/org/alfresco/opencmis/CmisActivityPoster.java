/*
 * Stand-in: posts the activities of CMIS file/folder operations (the repository host is not served).
 */
package org.alfresco.opencmis;

import org.alfresco.service.cmr.activities.ActivityInfo;
import org.alfresco.service.cmr.repository.NodeRef;

public interface CmisActivityPoster {

    void postFileFolderAdded(NodeRef nodeRef);

    void postFileFolderUpdated(boolean isFolder, NodeRef nodeRef);

    void postFileFolderDeleted(ActivityInfo activityInfo);

    ActivityInfo getActivityInfo(NodeRef nodeRef);
}
