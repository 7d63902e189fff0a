/*
 * Stand-in: the repository's version service, in memory (the repository host is not served): a versionable node
 * carries cm:versionLabel, starting at 1.0; createVersion counts it up (major 2.0, minor 1.1).
 */
package org.alfresco.repo.standin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemoryVersionService implements VersionService {

    public static final QName ASPECT_VERSIONABLE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "versionable");

    private InMemoryNodeService nodeService;

    public void setNodeService(InMemoryNodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public void ensureVersioningEnabled(NodeRef nodeRef, Map<QName, Serializable> versionProperties) {
        if (!nodeService.hasAspect(nodeRef, ASPECT_VERSIONABLE)) {
            Map<QName, Serializable> properties = new HashMap<>();
            if (versionProperties != null) {
                properties.putAll(versionProperties);
            }
            properties.put(ContentModel.PROP_VERSION_LABEL, "1.0");
            // Only the aspect and its label are set here; the repository's service also records
            // this first version in its version history.
            nodeService.addAspect(nodeRef, ASPECT_VERSIONABLE, properties);
        }
    }

    /**
     * Makes the node versionable if needed and gives it the next version label.
     */
    public String createVersion(NodeRef nodeRef, boolean major) {
        if (!nodeService.hasAspect(nodeRef, ASPECT_VERSIONABLE)) {
            ensureVersioningEnabled(nodeRef, null);
            return "1.0";
        }
        String label = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_VERSION_LABEL);
        String[] parts = (label == null ? "0.0" : label).split("\\.");
        int majorNumber = Integer.parseInt(parts[0]);
        int minorNumber = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        String next = major ? (majorNumber + 1) + ".0" : majorNumber + "." + (minorNumber + 1);
        nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, next);
        return next;
    }
}
