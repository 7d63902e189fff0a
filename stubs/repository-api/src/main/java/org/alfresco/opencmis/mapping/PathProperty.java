/*
 * Stand-in: the accessor of cmis:path (the repository host is not served): the names of the primary parents below
 * the repository's top folder (the CMIS root), e.g. "/Sites/a/documentLibrary"; the CMIS root itself is "/".
 */
package org.alfresco.opencmis.mapping;

import java.io.Serializable;

import org.alfresco.model.ContentModel;
import org.alfresco.opencmis.CMISConnector;
import org.alfresco.opencmis.dictionary.CMISNodeInfo;
import org.alfresco.opencmis.dictionary.CMISPropertyAccessor;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class PathProperty implements CMISPropertyAccessor {

    private final ServiceRegistry serviceRegistry;
    private final CMISConnector connector;

    public PathProperty(ServiceRegistry serviceRegistry, CMISConnector connector) {
        this.serviceRegistry = serviceRegistry;
        this.connector = connector;
    }

    protected ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    protected CMISConnector getConnector() {
        return connector;
    }

    @Override
    public String getName() {
        return "cmis:path";
    }

    @Override
    public Serializable getValue(CMISNodeInfo nodeInfo) {
        return getValueInternal(nodeInfo);
    }

    public Serializable getValueInternal(CMISNodeInfo nodeInfo) {
        NodeService nodeService = serviceRegistry.getNodeService();
        StringBuilder path = new StringBuilder();
        NodeRef node = nodeInfo.getNodeRef();
        ChildAssociationRef parent = nodeService.getPrimaryParent(node);
        // stop below the top folder, which is the CMIS root
        while (parent != null && nodeService.getPrimaryParent(parent.getParentRef()) != null) {
            path.insert(0, "/" + nodeService.getProperty(node, ContentModel.PROP_NAME));
            node = parent.getParentRef();
            parent = nodeService.getPrimaryParent(node);
        }
        return path.length() == 0 ? "/" : path.toString();
    }
}
