/*
 * Before a check-out, switches on versioning for the node being checked out, using the configured
 * auto-version settings. Both flags default to false and are changed through setters.
 * afterPropertiesSet verifies the three services and then binds beforeCheckOut with the policy
 * component.
 */
package at.faw.alfresco.ezuno.guard;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.coci.CheckOutCheckInServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;

/**
 * Ensures versioning is enabled before check out
 */
public class VersionableGuard implements 
		CheckOutCheckInServicePolicies.BeforeCheckOut,
		InitializingBean {
	
	private PolicyComponent policyComponent;
	private VersionService versionService;
	private NodeService nodeService;
	
	/**
	 * Passed to the version service as the node's auto-version property each time versioning is
	 * ensured.
	 */
	private boolean autoVersion = false;
	private boolean autoVersionProps = false;
	
	public void setAutoVersion(boolean autoVersion) {
		this.autoVersion = autoVersion;
	}
	
	public void setAutoVersionProps(boolean autoVersionProps) {
		this.autoVersionProps = autoVersionProps;
	}
	
	public void setPolicyComponent(PolicyComponent policyComponent) {
		this.policyComponent = policyComponent;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}
    
	@Override
	public void beforeCheckOut(NodeRef nodeRef, 
			NodeRef destinationParentNodeRef, 
			QName destinationAssocTypeQName, 
			QName destinationAssocQName) {
		// A missing node is skipped rather than passed to the version service.
		if (!nodeService.exists(nodeRef)) {
			return;
		}
		Map<QName, Serializable> props = new HashMap<QName, Serializable>(1, 1.0f);
		// The flags are handed to ensureVersioningEnabled as the properties to apply when it
		// enables versioning on the node.
		props.put(ContentModel.PROP_AUTO_VERSION, this.autoVersion);
		props.put(ContentModel.PROP_AUTO_VERSION_PROPS, this.autoVersionProps);
		versionService.ensureVersioningEnabled(nodeRef, props);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		String clazzName = this.getClass().getSimpleName();
        // Missing dependencies fail at startup rather than at the first check-out.
        PropertyCheck.mandatory(clazzName, "policyComponent", policyComponent);
        PropertyCheck.mandatory(clazzName, "nodeService", nodeService);
        PropertyCheck.mandatory(clazzName, "versionService", versionService);
        
        // FIRST_EVENT runs the handler as soon as the policy fires, so versioning is ensured while
        // the check-out is still in progress.
        this.policyComponent.bindClassBehaviour(
                QName.createQName(NamespaceService.ALFRESCO_URI, "beforeCheckOut"),  
                this,new JavaBehaviour(this, "beforeCheckOut", 
                		Behaviour.NotificationFrequency.FIRST_EVENT ));
	}

}
