/*
 * Stand-in: the repository's node service, in memory (the repository host is not served). Nodes have a type,
 * aspects, properties and child associations; every call runs in a transaction (joining the current one) and fires
 * the node policies to the bound behaviours. Setting a property of an aspect the node lacks adds that aspect;
 * auditable nodes get cm:modified/cm:modifier unless the auditable behaviour is disabled. Besides the module's
 * members it offers createNode, deleteNode, copy, getType, getAspects, getChildAssocs and the two top folders.
 */
package org.alfresco.repo.standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.copy.CopyBehaviourCallback;
import org.alfresco.repo.copy.CopyDetails;
import org.alfresco.repo.copy.CopyServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemoryNodeService implements NodeService {

    public static final String STORE = "workspace://SpacesStore/";

    public static final QName TYPE_FOLDER = cm("folder");
    public static final QName TYPE_CONTENT = cm("content");
    public static final QName TYPE_PERSON = cm("person");
    public static final QName PROP_CREATED = cm("created");
    public static final QName PROP_CREATOR = cm("creator");
    public static final QName PROP_MODIFIED = cm("modified");
    public static final QName PROP_MODIFIER = cm("modifier");

    private static final class Node {
        final NodeRef ref;
        final QName type;
        final Set<QName> aspects = ConcurrentHashMap.newKeySet();
        final Map<QName, Serializable> properties = new ConcurrentHashMap<>();
        final List<ChildAssociationRef> parents = new CopyOnWriteArrayList<>();
        final List<ChildAssociationRef> children = new CopyOnWriteArrayList<>();

        Node(NodeRef ref, QName type) {
            this.ref = ref;
            this.type = type;
        }
    }

    private final Map<NodeRef, Node> nodes = new ConcurrentHashMap<>();
    private final NodeRef rootNode;
    private final NodeRef companyHome;
    private PolicyComponentImpl policyComponent;

    public InMemoryNodeService() {
        rootNode = new NodeRef(STORE + "root");
        nodes.put(rootNode, new Node(rootNode, TYPE_FOLDER));
        companyHome = new NodeRef(STORE + "company-home");
        Node home = new Node(companyHome, TYPE_FOLDER);
        home.properties.put(ContentModel.PROP_NAME, "Company Home");
        ChildAssociationRef assoc = new ChildAssociationRef(ContentModel.ASSOC_CONTAINS, rootNode, cm("company_home"), companyHome, true);
        home.parents.add(assoc);
        nodes.get(rootNode).children.add(assoc);
        nodes.put(companyHome, home);
    }

    private static QName cm(String localName) {
        return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, localName);
    }

    public void setPolicyComponent(PolicyComponentImpl policyComponent) {
        this.policyComponent = policyComponent;
    }

    public PolicyComponentImpl getPolicyComponent() {
        return policyComponent;
    }

    public NodeRef getRootNode() {
        return rootNode;
    }

    public NodeRef getCompanyHome() {
        return companyHome;
    }

    private static <R> R tx(RetryingTransactionCallback<R> work) {
        return Transactions.doInTransaction(work, false);
    }

    private Node node(NodeRef nodeRef) {
        Node node = nodeRef == null ? null : nodes.get(nodeRef);
        if (node == null) {
            // A missing node raises a plain AlfrescoRuntimeException here, where Alfresco's node
            // service throws InvalidNodeRefException.
            throw new AlfrescoRuntimeException("Node does not exist: " + nodeRef);
        }
        return node;
    }

    private Collection<QName> classes(Node node) {
        Set<QName> classes = new LinkedHashSet<>(Dictionary.getHierarchy(node.type));
        classes.addAll(node.aspects);
        return classes;
    }

    /**
     * Creates a node (auditable) under the parent; a cm:name property names it.
     */
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties) {
        return tx(() -> {
            Node parent = node(parentRef);
            NodeRef ref = new NodeRef(STORE + UUID.randomUUID());
            Node node = new Node(ref, nodeTypeQName);
            if (properties != null) {
                properties.forEach((k, v) -> {
                    if (v != null) {
                        node.properties.put(k, v);
                    }
                });
            }
            Date now = new Date();
            String user = String.valueOf(AuthenticationUtil.getRunAsUser());
            // cm:auditable goes on every node whatever its type, and the four audit values
            // overwrite any supplied ones even while the auditable behaviour is disabled; Alfresco
            // adds the type's mandatory aspects instead and keeps supplied audit values when that
            // behaviour is off.
            node.aspects.add(ContentModel.ASPECT_AUDITABLE);
            node.properties.put(PROP_CREATED, now);
            node.properties.put(PROP_CREATOR, user);
            node.properties.put(PROP_MODIFIED, now);
            node.properties.put(PROP_MODIFIER, user);
            for (QName property : new ArrayList<>(node.properties.keySet())) {
                QName aspect = Dictionary.getDeclaringAspect(property);
                if (aspect != null) {
                    node.aspects.add(aspect);
                }
            }
            ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, assocQName, ref, true);
            node.parents.add(assoc);
            parent.children.add(assoc);
            nodes.put(ref, node);
            // Only onCreateChildAssociation and onAddAspect fire here; Alfresco's node service
            // also fires beforeCreateNode and onCreateNode.
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME, assoc, true);
            for (QName aspect : new ArrayList<>(node.aspects)) {
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, List.of(aspect), ref, aspect);
            }
            return assoc;
        });
    }

    /**
     * Deletes the node and its primary children; secondary parents lose their association.
     */
    public void deleteNode(NodeRef nodeRef) {
        tx(() -> {
            Node node = node(nodeRef);
            // Only beforeDeleteNode fires and the node is removed outright; Alfresco also fires
            // onDeleteNode and moves archivable nodes to the archive store.
            policyComponent.invokeClassPolicy(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, classes(node), nodeRef);
            for (ChildAssociationRef child : node.children) {
                if (child.isPrimary() && nodes.containsKey(child.getChildRef())) {
                    deleteNode(child.getChildRef());
                } else if (nodes.containsKey(child.getChildRef())) {
                    nodes.get(child.getChildRef()).parents.remove(child);
                }
            }
            for (ChildAssociationRef parent : node.parents) {
                Node parentNode = nodes.get(parent.getParentRef());
                if (parentNode != null) {
                    parentNode.children.remove(parent);
                }
            }
            nodes.remove(nodeRef);
            return null;
        });
    }

    /**
     * Copies the node (not its children) under the target parent. For each of the source's classes the bound copy
     * callbacks are asked; a class whose callback refuses is left out with its properties.
     */
    public NodeRef copy(NodeRef sourceRef, NodeRef targetParentRef, QName assocTypeQName, QName assocQName) {
        return tx(() -> {
            Node source = node(sourceRef);
            CopyDetails details = new CopyDetails(sourceRef, targetParentRef);
            Map<QName, Serializable> properties = new HashMap<>(source.properties);
            Set<QName> aspects = new LinkedHashSet<>(source.aspects);
            for (QName cls : classes(source)) {
                for (Object callback : policyComponent.invokeClassPolicy(CopyServicePolicies.OnCopyNodePolicy.QNAME, List.of(cls), cls, details)) {
                    if (callback instanceof CopyBehaviourCallback && !((CopyBehaviourCallback) callback).getMustCopy(cls, details)) {
                        aspects.remove(cls);
                        Dictionary.ClassDef def = Dictionary.getClass(cls);
                        if (def != null) {
                            def.getProperties().forEach(properties::remove);
                        }
                    }
                }
            }
            properties.keySet().removeIf(p -> Dictionary.getDeclaringAspect(p) != null && !aspects.contains(Dictionary.getDeclaringAspect(p)));
            // No onCopyComplete policy fires once the copy exists, unlike Alfresco's copy service.
            NodeRef copy = createNode(targetParentRef, assocTypeQName, assocQName, source.type, properties).getChildRef();
            for (QName aspect : aspects) {
                if (!hasAspect(copy, aspect)) {
                    addAspect(copy, aspect, null);
                }
            }
            return copy;
        });
    }

    public QName getType(NodeRef nodeRef) {
        return node(nodeRef).type;
    }

    public Set<QName> getAspects(NodeRef nodeRef) {
        return new LinkedHashSet<>(node(nodeRef).aspects);
    }

    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef) {
        return new ArrayList<>(node(nodeRef).children);
    }

    @Override
    public boolean exists(NodeRef nodeRef) {
        return nodeRef != null && nodes.containsKey(nodeRef);
    }

    @Override
    public boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) {
        return node(nodeRef).aspects.contains(aspectTypeQName);
    }

    @Override
    public void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties) {
        tx(() -> {
            // No beforeAddAspect fires and the aspect's own mandatory aspects are not added,
            // unlike Alfresco's node service.
            Node node = node(nodeRef);
            Map<QName, Serializable> before = new HashMap<>(node.properties);
            boolean added = node.aspects.add(aspectTypeQName);
            if (aspectProperties != null) {
                aspectProperties.forEach((k, v) -> put(node, k, v));
            }
            if (aspectProperties != null && !aspectProperties.isEmpty()) {
                touch(node);
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, classes(node), nodeRef,
                        before, new HashMap<>(node.properties));
            }
            if (added) {
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, List.of(aspectTypeQName), nodeRef, aspectTypeQName);
            }
            return null;
        });
    }

    @Override
    public void removeAspect(NodeRef nodeRef, QName aspectTypeQName) {
        tx(() -> {
            Node node = node(nodeRef);
            if (!node.aspects.contains(aspectTypeQName)) {
                return null;
            }
            // Only beforeRemoveAspect fires; Alfresco's node service also fires onRemoveAspect
            // after removing it.
            policyComponent.invokeClassPolicy(NodeServicePolicies.BeforeRemoveAspectPolicy.QNAME, List.of(aspectTypeQName), nodeRef, aspectTypeQName);
            node.aspects.remove(aspectTypeQName);
            Dictionary.ClassDef def = Dictionary.getClass(aspectTypeQName);
            if (def != null) {
                def.getProperties().forEach(node.properties::remove);
            }
            touch(node);
            return null;
        });
    }

    @Override
    public Serializable getProperty(NodeRef nodeRef, QName qname) {
        return node(nodeRef).properties.get(qname);
    }

    @Override
    public Map<QName, Serializable> getProperties(NodeRef nodeRef) {
        return new HashMap<>(node(nodeRef).properties);
    }

    @Override
    public void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        tx(() -> {
            Node node = node(nodeRef);
            Map<QName, Serializable> before = new HashMap<>(node.properties);
            put(node, qname, value);
            touch(node);
            QName aspect = Dictionary.getDeclaringAspect(qname);
            boolean added = aspect != null && node.aspects.add(aspect);
            // Only onUpdateProperties fires; Alfresco's node service also fires beforeUpdateNode
            // and onUpdateNode.
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, classes(node), nodeRef,
                    before, new HashMap<>(node.properties));
            if (added) {
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, List.of(aspect), nodeRef, aspect);
            }
            return null;
        });
    }

    private static void put(Node node, QName qname, Serializable value) {
        if (value == null) {
            node.properties.remove(qname);
        } else {
            node.properties.put(qname, value);
        }
    }

    private void touch(Node node) {
        if (node.aspects.contains(ContentModel.ASPECT_AUDITABLE) && policyComponent.isEnabled(ContentModel.ASPECT_AUDITABLE)) {
            node.properties.put(PROP_MODIFIED, new Date());
            node.properties.put(PROP_MODIFIER, String.valueOf(AuthenticationUtil.getRunAsUser()));
        }
    }

    @Override
    public List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef) {
        return new ArrayList<>(node(nodeRef).parents);
    }

    /**
     * Null for the root.
     */
    @Override
    public ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        for (ChildAssociationRef assoc : node(nodeRef).parents) {
            if (assoc.isPrimary()) {
                return assoc;
            }
        }
        // For a store root Alfresco's node service returns an association whose parent is null
        // rather than null itself.
        return null;
    }

    @Override
    public ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName, QName qname) {
        return tx(() -> {
            Node parent = node(parentRef);
            Node child = node(childRef);
            ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, qname, childRef, false);
            child.parents.add(assoc);
            parent.children.add(assoc);
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME, assoc, false);
            return assoc;
        });
    }
}
