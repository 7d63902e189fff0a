/*
 * Keeps a primary-parent property up to date on nodes that carry the filed aspect. When the aspect
 * is added, the node's current primary parent is stored. When a primary child association is
 * created for a filed node, the property is set to that association's parent, or the aspect is
 * removed if no parent is found. afterPropertiesSet checks both services and binds the association
 * handler together with an add-aspect handler restricted to the filed aspect.
 */
package at.faw.alfresco.ezuno.guard;

import at.faw.alfresco.ezuno.model.ContentModel;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;

/**
 * Does the same thing as Alfresco's PrimaryParentExposer,
 * but only for nodes which have the filed aspect. This aspect is removed in case 
 * there is no primary parent node.
 */
public class FilingGuard implements 
		NodeServicePolicies.OnCreateChildAssociationPolicy,
        NodeServicePolicies.OnAddAspectPolicy,
        InitializingBean {
	
	private PolicyComponent policyComponent;
	private NodeService nodeService;
	
	public void setPolicyComponent(PolicyComponent policyComponent) {
		this.policyComponent = policyComponent;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		String clazzName = this.getClass().getSimpleName();
        PropertyCheck.mandatory(clazzName, "policyComponent", policyComponent);
        PropertyCheck.mandatory(clazzName, "nodeService", nodeService);
        
        // This binding is not tied to the filed aspect, so onCreateChildAssociation checks for the
        // aspect itself before doing anything.
        this.policyComponent.bindAssociationBehaviour(
                NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME,  
                this,new JavaBehaviour(this, "onCreateChildAssociation", 
                		Behaviour.NotificationFrequency.FIRST_EVENT )); 
        this.policyComponent.bindClassBehaviour(
                QName.createQName(NamespaceService.ALFRESCO_URI, "onAddAspect"),   
                ContentModel.ASPECT_FILED, 
                new JavaBehaviour(this, "onAddAspect", 
                		Behaviour.NotificationFrequency.FIRST_EVENT)); 		
	}
	
	public void onAddAspect(NodeRef nodeRef, QName aspectTypeQName) {
		if (!nodeService.exists(nodeRef)) {
			return;
		}

		NodeRef parentNodeRef = this.getPrimaryParent(nodeRef);
		// Without a primary parent the property is left as it was.
		if (parentNodeRef != null) {
			nodeService.setProperty(nodeRef, ContentModel.PROP_PRIMARY_PARENT, 
					parentNodeRef);
		}
	}
	
	public void onCreateChildAssociation(ChildAssociationRef childAssocRef, 
			boolean isNewNode) {
		NodeRef nodeRef = childAssocRef.getChildRef();
		if (!nodeService.exists(nodeRef)) {
			return;
		}

		if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_FILED)) {
			// Secondary links, such as adding the node to a second folder, leave the stored
			// primary parent unchanged.
			if (childAssocRef.isPrimary()) {
				NodeRef parentNodeRef = this.getPrimaryParent(childAssocRef);
				if (parentNodeRef != null) {
					nodeService.setProperty(nodeRef, 
							ContentModel.PROP_PRIMARY_PARENT, parentNodeRef);
				} else {
					// A primary association that yields no parent makes the node lose the filed
					// aspect altogether.
					nodeService.removeAspect(nodeRef, ContentModel.ASPECT_FILED);
				}
			}
		}
	}
	
	/**
	 * A primary association supplies the parent directly. Otherwise the node service is asked for
	 * the child's primary parent.
	 */
	protected NodeRef getPrimaryParent(ChildAssociationRef childAssocRef) {
		if (childAssocRef.isPrimary()) {
			return childAssocRef.getParentRef();
		}
		return this.getPrimaryParent(childAssocRef.getChildRef());
	}


	/**
	 * Returns null when the node service reports no primary parent association.
	 */
	protected NodeRef getPrimaryParent(NodeRef nodeRef) {
		ChildAssociationRef childAssocRef = 
				nodeService.getPrimaryParent(nodeRef);
		if (childAssocRef != null) {
			return childAssocRef.getParentRef();
		}
		return null;
	}
	

}
