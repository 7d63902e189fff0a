/*
 * Stand-in: the repository's node service, the members the module calls (the repository host is not served).
 * The in-memory implementation is org.alfresco.repo.standin.InMemoryNodeService.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface NodeService {

    boolean exists(NodeRef nodeRef);

    boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName);

    void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties);

    void removeAspect(NodeRef nodeRef, QName aspectTypeQName);

    Serializable getProperty(NodeRef nodeRef, QName qname);

    /**
     * Returns a copy that the caller may change.
     */
    Map<QName, Serializable> getProperties(NodeRef nodeRef);

    void setProperty(NodeRef nodeRef, QName qname, Serializable value);

    List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef);

    ChildAssociationRef getPrimaryParent(NodeRef nodeRef);

    ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName, QName qname);
}
