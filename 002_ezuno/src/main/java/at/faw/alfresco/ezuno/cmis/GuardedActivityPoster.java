/*
 * Wraps another CmisActivityPoster and forwards each call to it. Any Exception the wrapped poster
 * throws is logged and not rethrown, so a failed activity post does not break the caller. Errors
 * that are not Exceptions still propagate.
 */
package at.faw.alfresco.ezuno.cmis;

import org.alfresco.opencmis.CmisActivityPoster;
import org.alfresco.service.cmr.activities.ActivityInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GuardedActivityPoster implements CmisActivityPoster {
    private static final Log logger = LogFactory.getLog(GuardedActivityPoster.class);

    /**
     * Not checked for null, so a null delegate makes every call log an error.
     */
    private CmisActivityPoster poster;

    public GuardedActivityPoster(CmisActivityPoster poster) {
        this.poster = poster;
    }

    @Override
    public void postFileFolderAdded(NodeRef nodeRef) {
        try {
            poster.postFileFolderAdded(nodeRef);
        } catch (Exception e) {
            logger.error("Failed to post added activity", e);
        }
    }

    @Override
    public void postFileFolderUpdated(boolean isFolder, NodeRef nodeRef) {
        try {
            poster.postFileFolderUpdated(isFolder, nodeRef);
        } catch (Exception e) {
            logger.error("Failed to post update activity", e);
        }
    }

    @Override
    public void postFileFolderDeleted(ActivityInfo activityInfo) {
        try {
            poster.postFileFolderDeleted(activityInfo);
        } catch (Exception e) {
            logger.error("Failed to post delete activity", e);
        }
    }

    @Override
    public ActivityInfo getActivityInfo(NodeRef nodeRef) {
        try {
            return poster.getActivityInfo(nodeRef);
        } catch (Exception e) {
            logger.error("Failed to get activity info", e);
        }
        // Reached only after a failure, so callers must handle a null ActivityInfo.
        return null;
    }
}
