/*
 * Stand-in: the repository's CMIS activity poster (the repository host is not served): it keeps the posted
 * activities as lines "<type> <nodeRef>" in memory. A node that does not exist fails, as the host's poster does.
 */
package org.alfresco.opencmis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.activities.ActivityInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/**
 * Records each activity as a "<type> <nodeRef>" line in an in-memory list rather than posting it
 * through the repository's activity service, and an update ignores the isFolder flag.
 */
public class ActivityPosterImpl implements CmisActivityPoster {

    private NodeService nodeService;
    private final List<String> activities = new CopyOnWriteArrayList<>();

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public List<String> getActivities() {
        return activities;
    }

    private void post(String type, NodeRef nodeRef) {
        if (!nodeService.exists(nodeRef)) {
            throw new AlfrescoRuntimeException("Cannot post activity for missing node " + nodeRef);
        }
        activities.add(type + " " + nodeRef);
    }

    @Override
    public void postFileFolderAdded(NodeRef nodeRef) {
        post("added", nodeRef);
    }

    @Override
    public void postFileFolderUpdated(boolean isFolder, NodeRef nodeRef) {
        post("updated", nodeRef);
    }

    @Override
    public void postFileFolderDeleted(ActivityInfo activityInfo) {
        activities.add("deleted " + activityInfo.getNodeRef());
    }

    @Override
    public ActivityInfo getActivityInfo(NodeRef nodeRef) {
        if (!nodeService.exists(nodeRef)) {
            throw new AlfrescoRuntimeException("No activity info for missing node " + nodeRef);
        }
        return new ActivityInfo(nodeRef, (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME), false);
    }
}
