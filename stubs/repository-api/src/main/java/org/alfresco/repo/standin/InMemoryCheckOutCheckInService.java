/*
 * Stand-in: the repository's check-out/check-in service, in memory (the repository host is not served). checkout
 * copies the node beside itself as "name (Working Copy)" (cm:workingcopy; the original gets cm:checkedOut), checkin
 * writes the working copy's properties back and versions the original, cancelCheckout drops the working copy. Each
 * fires the policies beforeCheckOut, onCheckOut, beforeCheckIn, beforeCancelCheckOut.
 */
package org.alfresco.repo.standin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemoryCheckOutCheckInService implements CheckOutCheckInService {

    public static final QName ASPECT_WORKING_COPY = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "workingcopy");
    public static final QName ASPECT_CHECKED_OUT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "checkedOut");
    public static final QName PROP_WORKING_COPY_OWNER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "workingCopyOwner");
    public static final String VERSION_TYPE = "versionType";

    private InMemoryNodeService nodeService;
    private InMemoryVersionService versionService;
    private final Map<NodeRef, NodeRef> originals = new ConcurrentHashMap<>();

    public void setNodeService(InMemoryNodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setVersionService(InMemoryVersionService versionService) {
        this.versionService = versionService;
    }

    private static QName policy(String name) {
        return QName.createQName(NamespaceService.ALFRESCO_URI, name);
    }

    private static <R> R tx(RetryingTransactionCallback<R> work) {
        return Transactions.doInTransaction(work, false);
    }

    private List<QName> classes(NodeRef nodeRef) {
        List<QName> classes = Dictionary.getHierarchy(nodeService.getType(nodeRef));
        classes.addAll(nodeService.getAspects(nodeRef));
        return classes;
    }

    /**
     * Returns the working copy.
     */
    public NodeRef checkout(NodeRef nodeRef) {
        return tx(() -> {
            if (isCheckedOut(nodeRef) || isWorkingCopy(nodeRef)) {
                throw new AlfrescoRuntimeException("Node is already checked out: " + nodeRef);
            }
            ChildAssociationRef parent = nodeService.getPrimaryParent(nodeRef);
            String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
            int dot = name == null ? -1 : name.lastIndexOf('.');
            String copyName = name == null ? "Working Copy" : dot > 0
                    ? name.substring(0, dot) + " (Working Copy)" + name.substring(dot) : name + " (Working Copy)";
            QName assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, copyName);
            nodeService.getPolicyComponent().invokeClassPolicy(policy("beforeCheckOut"), classes(nodeRef), nodeRef,
                    parent.getParentRef(), parent.getTypeQName(), assocQName);
            NodeRef workingCopy = nodeService.copy(nodeRef, parent.getParentRef(), parent.getTypeQName(), assocQName);
            nodeService.setProperty(workingCopy, ContentModel.PROP_NAME, copyName);
            Map<QName, Serializable> owner = new HashMap<>();
            owner.put(PROP_WORKING_COPY_OWNER, String.valueOf(AuthenticationUtil.getRunAsUser()));
            nodeService.addAspect(workingCopy, ASPECT_WORKING_COPY, owner);
            // The original only gets cm:checkedOut here; Alfresco's service also puts a read-only
            // lock on the original until check-in or cancel.
            nodeService.addAspect(nodeRef, ASPECT_CHECKED_OUT, null);
            originals.put(workingCopy, nodeRef);
            nodeService.getPolicyComponent().invokeClassPolicy(policy("onCheckOut"), classes(workingCopy), workingCopy);
            return workingCopy;
        });
    }

    /**
     * Writes the working copy back into the original and versions it (versionType MAJOR or MINOR in the version
     * properties, MINOR when absent); returns the original.
     */
    public NodeRef checkin(NodeRef workingCopy, Map<String, Serializable> versionProperties, String contentUrl, boolean keepCheckedOut) {
        return tx(() -> {
            NodeRef original = getCheckedOut(workingCopy);
            if (original == null) {
                throw new AlfrescoRuntimeException("Not a working copy: " + workingCopy);
            }
            // contentUrl only reaches the beforeCheckIn policy and no content is written from it,
            // whereas Alfresco's service sets it as the working copy's content.
            nodeService.getPolicyComponent().invokeClassPolicy(policy("beforeCheckIn"), classes(workingCopy), workingCopy,
                    versionProperties, contentUrl, keepCheckedOut);
            Map<QName, Serializable> properties = nodeService.getProperties(workingCopy);
            properties.remove(ContentModel.PROP_NAME);
            properties.remove(ContentModel.PROP_VERSION_LABEL);
            properties.remove(PROP_WORKING_COPY_OWNER);
            properties.forEach((k, v) -> nodeService.setProperty(original, k, v));
            boolean major = versionProperties != null && "MAJOR".equals(String.valueOf(versionProperties.get(VERSION_TYPE)));
            versionService.createVersion(original, major);
            if (!keepCheckedOut) {
                release(workingCopy, original);
            }
            // No onCheckIn policy fires after the check-in, unlike Alfresco's service.
            return original;
        });
    }

    /**
     * Drops the working copy; returns the original.
     */
    public NodeRef cancelCheckout(NodeRef workingCopy) {
        return tx(() -> {
            NodeRef original = getCheckedOut(workingCopy);
            if (original == null) {
                throw new AlfrescoRuntimeException("Not a working copy: " + workingCopy);
            }
            nodeService.getPolicyComponent().invokeClassPolicy(policy("beforeCancelCheckOut"), classes(workingCopy), workingCopy);
            // No onCancelCheckOut policy fires after the working copy is dropped, unlike
            // Alfresco's service.
            release(workingCopy, original);
            return original;
        });
    }

    private void release(NodeRef workingCopy, NodeRef original) {
        originals.remove(workingCopy);
        nodeService.deleteNode(workingCopy);
        nodeService.removeAspect(original, ASPECT_CHECKED_OUT);
    }

    @Override
    public NodeRef getCheckedOut(NodeRef nodeRef) {
        return isWorkingCopy(nodeRef) ? originals.get(nodeRef) : null;
    }

    @Override
    public boolean isWorkingCopy(NodeRef nodeRef) {
        return nodeService.exists(nodeRef) && nodeService.hasAspect(nodeRef, ASPECT_WORKING_COPY);
    }

    @Override
    public boolean isCheckedOut(NodeRef nodeRef) {
        return nodeService.exists(nodeRef) && nodeService.hasAspect(nodeRef, ASPECT_CHECKED_OUT);
    }
}
