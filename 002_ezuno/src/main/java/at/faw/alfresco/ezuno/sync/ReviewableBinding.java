/*
 * Watches nodes with the reviewable aspect and, while both this binding and the synchronization
 * service are enabled, registers a sync node with the service. It then copies the six review
 * properties into that node's string map. afterPropertiesSet binds four handlers: aspect add and
 * property update run at transaction commit, while aspect removal and node deletion run on every
 * event before the change happens. All four handlers first pass the two enabled checks and a node
 * existence check, then decide from the review flag whether to register.
 */
package at.faw.alfresco.ezuno.sync;

import at.faw.alfresco.ezuno.model.ContentModel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class ReviewableBinding implements 
	NodeServicePolicies.OnAddAspectPolicy, 
	NodeServicePolicies.BeforeRemoveAspectPolicy, 
	NodeServicePolicies.BeforeDeleteNodePolicy, 
	NodeServicePolicies.OnUpdatePropertiesPolicy, 
	InitializingBean 
{
	private static final Log logger = LogFactory.getLog(ReviewableBinding.class);

	private PolicyComponent policyComponent;
	private NodeService nodeService;

	private SynchronizationService synchronisationService;

	private boolean enabled;

	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public void setPolicyComponent(PolicyComponent policyComponent) 
	{
		this.policyComponent = policyComponent;
	}

	public void setNodeService(NodeService nodeService) 
	{
		this.nodeService = nodeService;
	}

	public void setSynchronisationService(SynchronizationService synchronisationService) 
	{
		this.synchronisationService = synchronisationService;
	}

	@Override
	public void onAddAspect(NodeRef nodeRef, QName aspectTypeQName) 
	{
		// Both the local switch and the service-wide switch must be on; otherwise the event is
		// ignored and nothing is registered.
		if (!isEnabled() || !synchronisationService.isSynchronizationEnabled()) 
		{
			return;
		}

		if (logger.isDebugEnabled()) 
		{
			logger.debug("Adding aspect " + aspectTypeQName + " to node " + nodeRef);
		}

		// A node that no longer exists when the handler runs is skipped, so its properties are
		// never read.
		if (!nodeService.exists(nodeRef)) 
		{
			return;
		}

		// BooleanUtils.isTrue treats a missing or null review value as false, so only nodes
		// flagged true for review are registered.
		boolean review = BooleanUtils.isTrue((Boolean) nodeService.getProperty(nodeRef, ContentModel.PROP_REVIEW));
		if (review) 
		{
			SyncNode node = synchronisationService.register(nodeRef, SyncNode.CHANGE_TYPE_UPDATE);
			registerProperties(node, nodeRef);
		}
	}

	@Override
	public void beforeRemoveAspect(NodeRef nodeRef, QName aspectTypeQName) 
	{
		if (!isEnabled() || !synchronisationService.isSynchronizationEnabled()) 
		{
			return;
		}

		if (logger.isDebugEnabled()) 
		{
			logger.debug("Removing aspect " + aspectTypeQName + " from node " + nodeRef);
		}

		if (!nodeService.exists(nodeRef)) 
		{
			return;
		}

		boolean review = BooleanUtils.isTrue((Boolean) nodeService.getProperty(nodeRef, ContentModel.PROP_REVIEW));
		if (review) 
		{
			// The aspect is still present here, so the properties hold their current values;
			// review is put as false in the map that is passed on, so the registered node shows
			// review ended.
			Map<QName, Serializable> properties = nodeService.getProperties(nodeRef);
			properties.put(ContentModel.PROP_REVIEW, false);

			SyncNode node = synchronisationService.register(nodeRef, SyncNode.CHANGE_TYPE_UPDATE);
			registerProperties(node, properties);
		}
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) 
	{
		if (!isEnabled() || !synchronisationService.isSynchronizationEnabled()) 
		{
			return;
		}

		if (logger.isDebugEnabled()) 
		{
			logger.debug("Deleting node " + nodeRef);
		}

		if (!nodeService.exists(nodeRef)) 
		{
			return;
		}

		boolean review = BooleanUtils.isTrue((Boolean) nodeService.getProperty(nodeRef, ContentModel.PROP_REVIEW));
		if (review) 
		{
			// The delete is registered with the DELETE change type while the node still exists, so
			// registerProperties can still read its review values.
			SyncNode node = synchronisationService.register(nodeRef, SyncNode.CHANGE_TYPE_DELETE);
			registerProperties(node, nodeRef);
		}
	}

	@Override
	public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) 
	{
		if (!isEnabled() || !synchronisationService.isSynchronizationEnabled()) 
		{
			return;
		}

		if (logger.isDebugEnabled()) 
		{
			logger.debug("Updating properties on " + nodeRef);
		}

		if (!nodeService.exists(nodeRef)) 
		{
			return;
		}

		// A change of the review flag itself is always registered, including true to false or null
		// to true, so the receiver learns when review starts or ends. For example, before true and
		// after false registers with review "false".
		if (ObjectUtils.notEqual(before.get(ContentModel.PROP_REVIEW), after.get(ContentModel.PROP_REVIEW))) 
		{
			SyncNode node = synchronisationService.register(nodeRef, SyncNode.CHANGE_TYPE_UPDATE);
			registerProperties(node, after);
		}
		else 
		{
			// If the flag is unchanged, the node is sent only while review is true and at least
			// one review property differs. A change to some other property alone leaves equals
			// true, so nothing is registered.
			boolean review = BooleanUtils.isTrue((Boolean) after.get(ContentModel.PROP_REVIEW));
			boolean reviewableUpdate = !equals(before, after, 
				ContentModel.PROP_REVIEWER, 
				ContentModel.PROP_ORIGINATOR, 
				ContentModel.PROP_STACK, 
				ContentModel.PROP_REVIEW_DATE, 
				ContentModel.PROP_REVIEW, ContentModel.PROP_REVIEWED);

			if (review && reviewableUpdate) 
			{
				SyncNode node = synchronisationService.register(nodeRef, SyncNode.CHANGE_TYPE_UPDATE);
				registerProperties(node, after);
			}
		}
	}

	/**
	 * Returns false at the first listed property whose before and after values differ;
	 * ObjectUtils.notEqual treats null and null as equal. A null or empty list returns true.
	 */
	protected boolean equals(Map<QName, Serializable> before, Map<QName, Serializable> after, QName... properties) 
	{
		if (properties != null) 
		{
			for (QName property : properties) 
			{
				if (ObjectUtils.notEqual(before.get(property), after.get(property))) 
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Reads the node's current repository properties, then fills the sync node through the map
	 * overload.
	 */
	protected void registerProperties(SyncNode node, NodeRef nodeRef) 
	{
		Map<QName, Serializable> properties = nodeService.getProperties(nodeRef);
		registerProperties(node, properties);
	}

	/**
	 * Writes exactly six entries keyed "faw:" plus the local name. Review is always "true" or
	 * "false"; blank text becomes null through trimToNull; the two dates use ISO date-time format
	 * with zone offset, or null when absent.
	 */
	protected void registerProperties(SyncNode node, Map<QName, Serializable> properties) 
	{
		boolean review = BooleanUtils.isTrue((Boolean) properties.get(ContentModel.PROP_REVIEW));
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_REVIEW), Boolean.toString(review));

		String reviewer = (String) properties.get(ContentModel.PROP_REVIEWER);
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_REVIEWER), StringUtils.trimToNull(reviewer));

		String originator = (String) properties.get(ContentModel.PROP_ORIGINATOR);
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_ORIGINATOR), StringUtils.trimToNull(originator));

		String stack = (String) properties.get(ContentModel.PROP_STACK);
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_STACK), StringUtils.trimToNull(stack));

		Date reviewDate = (Date) properties.get(ContentModel.PROP_REVIEW_DATE);
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_REVIEW_DATE), reviewDate == null ? null : DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(reviewDate));

		Date reviewed = (Date) properties.get(ContentModel.PROP_REVIEWED);
		node.getProperties().put(toPrefixString("faw", ContentModel.PROP_REVIEWED), reviewed == null ? null : DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(reviewed));
	}
	
	/**
	 * Uses the given prefix and ignores the QName namespace; for example "faw" and local name
	 * "reviewer" give "faw:reviewer".
	 */
	protected String toPrefixString(String prefix, QName qname)
	{
		return new StringBuilder(prefix).append(':').append(qname.getLocalName()).toString();		
	}		

	@Override
	public void afterPropertiesSet() throws Exception 
	{
		// Startup fails if either collaborator is missing, because the bindings below need both.
		PropertyCheck.mandatory("policyComponent", "policyComponent", policyComponent);
		PropertyCheck.mandatory("nodeService", "nodeService", nodeService);

		this.policyComponent.bindClassBehaviour(NodeServicePolicies.OnAddAspectPolicy.QNAME, ContentModel.ASPECT_REVIEWABLE, new JavaBehaviour(this, "onAddAspect", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
		// Removal and deletion are handled on every event, before the change, so the node and its
		// review properties can still be read.
		this.policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeRemoveAspectPolicy.QNAME, ContentModel.ASPECT_REVIEWABLE, new JavaBehaviour(this, "beforeRemoveAspect", Behaviour.NotificationFrequency.EVERY_EVENT));
		this.policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, ContentModel.ASPECT_REVIEWABLE, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.EVERY_EVENT));
		this.policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, ContentModel.ASPECT_REVIEWABLE, new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
	}
}
