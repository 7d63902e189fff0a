/*
 * Keeps working copies in step with their originals across check-out, check-in and cancel. On
 * check-out it runs as system and copies the original's version label onto the working copy. When
 * the original has more than one parent, it also links the working copy into each parent it does
 * not yet have. On a check-in that ends the check-out, or on a cancel, it removes the
 * quick-checked-out aspect from the working copy. afterPropertiesSet verifies the three services
 * and then binds the three handlers with the policy component.
 */
package at.faw.alfresco.ezuno.guard;

import at.faw.alfresco.ezuno.model.ContentModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.coci.CheckOutCheckInServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;

public class CheckedOutGuard implements
		CheckOutCheckInServicePolicies.BeforeCheckIn,
		CheckOutCheckInServicePolicies.BeforeCancelCheckOut,
		CheckOutCheckInServicePolicies.OnCheckOut,
		InitializingBean {

    private PolicyComponent policyComponent;
    private NodeService nodeService;
    private CheckOutCheckInService checkOutCheckInService;
    
    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }
    
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    public void setCheckOutCheckInService(
    		CheckOutCheckInService checkOutCheckInService) {
    	this.checkOutCheckInService = checkOutCheckInService;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
    	// Each dependency is checked before any binding, so a missing one fails at startup rather
    	// than at the first policy call.
    	String clazzName = this.getClass().getSimpleName();
        PropertyCheck.mandatory(clazzName, "policyComponent", this.policyComponent);
        PropertyCheck.mandatory(clazzName, "nodeService", this.nodeService);
        PropertyCheck.mandatory(clazzName, "checkOutCheckInService", this.checkOutCheckInService);
        
        // FIRST_EVENT makes each handler run when the policy first fires in a transaction, not
        // deferred to commit.
        this.policyComponent.bindClassBehaviour(
                QName.createQName(NamespaceService.ALFRESCO_URI, "beforeCancelCheckOut"),  
                this,new JavaBehaviour(this, "beforeCancelCheckOut", 
                		Behaviour.NotificationFrequency.FIRST_EVENT )); 
        this.policyComponent.bindClassBehaviour(
                QName.createQName(NamespaceService.ALFRESCO_URI, "beforeCheckIn"),  
                this,new JavaBehaviour(this, "beforeCheckIn", 
                		Behaviour.NotificationFrequency.FIRST_EVENT )); 
        this.policyComponent.bindClassBehaviour(
                QName.createQName(NamespaceService.ALFRESCO_URI, "onCheckOut"),  
                this,new JavaBehaviour(this, "onCheckOut", 
                		Behaviour.NotificationFrequency.FIRST_EVENT )); 
    }
    
    @Override
    public void beforeCancelCheckOut(NodeRef workingCopyNodeRef) {
    	// The working copy may already be gone, in which case there is nothing to clean up.
    	if (!this.nodeService.exists(workingCopyNodeRef)) {
    		return;
    	}

    	if (this.nodeService.hasAspect(workingCopyNodeRef, 
    			ContentModel.ASPECT_QUICK_CHECKED_OUT)) {
    		this.nodeService.removeAspect(workingCopyNodeRef, 
    				ContentModel.ASPECT_QUICK_CHECKED_OUT);
    	}
    }

    @Override
	public void beforeCheckIn(final NodeRef workingCopyNodeRef, 
    		Map<String, Serializable> versionProperties, String contentUrl, 
    		boolean keepCheckedOut) {
    	// When the document stays checked out the working copy remains, so its aspect is left in
    	// place.
    	if (keepCheckedOut) {
			return;
		}

    	if (!this.nodeService.exists(workingCopyNodeRef)) {
    		return;
    	}

    	if (this.nodeService.hasAspect(workingCopyNodeRef, 
    			ContentModel.ASPECT_QUICK_CHECKED_OUT)) {
    		this.nodeService.removeAspect(workingCopyNodeRef, 
    				ContentModel.ASPECT_QUICK_CHECKED_OUT);
    	}
    }
    
    @Override
	public void onCheckOut(final NodeRef workingCopyNodeRef) {
    	// The reads and writes in doOnCheckOut are made with system rights rather than those of
    	// the user checking out.
    	AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
			public Void doWork() throws Exception {
				doOnCheckOut(workingCopyNodeRef);
				return null;
			}
		});
    }
    
    protected void doOnCheckOut(NodeRef workingCopyNodeRef) {
    	if (!this.nodeService.exists(workingCopyNodeRef)) {
    		return;
    	}

		NodeRef originalNodeRef =
	    		this.checkOutCheckInService.getCheckedOut(workingCopyNodeRef);
		// No original means the node is not a working copy, so there is nothing to copy or link.
		if (originalNodeRef == null) {
			return;
		}

		// The label is stored as the working version; for example, an original at "1.2" gives a
		// working copy whose working-version property reads "1.2".
		String versionLabel = (String) this.nodeService.getProperty(
				originalNodeRef, org.alfresco.model.ContentModel.PROP_VERSION_LABEL);
		this.nodeService.setProperty(workingCopyNodeRef, 
				ContentModel.PROP_WORKING_VERSION, versionLabel);

    	Map<NodeRef, ChildAssociationRef> parents = 
    			this.getParents(originalNodeRef);
    	// A single parent needs no extra links. Example: the original sits in folders A, B and C,
    	// and the working copy already has A as a parent. A is removed from the map, and the
    	// working copy is added as a child of B and C under the association names the original
    	// uses there.
    	if (parents.size() > 1) {
        	parents.keySet().removeAll(this.getParents(workingCopyNodeRef).keySet());
        	for (Map.Entry<NodeRef, ChildAssociationRef> parent : parents.entrySet()) {
        		ChildAssociationRef ref = parent.getValue();
        		QName qname = ref.getQName();
        		this.nodeService.addChild(ref.getParentRef(), workingCopyNodeRef, 
        				org.alfresco.model.ContentModel.ASSOC_CONTAINS,qname);
        	}
    	}
    }
    
    /**
     * Keys by parent node, so when a node has several associations to the same parent only the
     * last one returned is kept.
     */
    protected Map<NodeRef, ChildAssociationRef> getParents(NodeRef nodeRef) {
    	Map<NodeRef, ChildAssociationRef> nodeRefs = 
    			new HashMap<NodeRef, ChildAssociationRef>();
    	for (ChildAssociationRef ref : 	this.nodeService.getParentAssocs(nodeRef)) {
    		nodeRefs.put(ref.getParentRef(), ref);
    	}
    	return nodeRefs;
    }
}
