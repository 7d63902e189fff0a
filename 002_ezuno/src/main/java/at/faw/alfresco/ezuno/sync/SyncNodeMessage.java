/*
 * Turns a SyncNode into a JMS text message with no body. The message type, change type and node
 * reference are set first, then every entry of the node's property map is added as a string
 * property. SyncRunnable sends one of these for each node.
 */
package at.faw.alfresco.ezuno.sync;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.MessageCreator;

public class SyncNodeMessage implements MessageCreator 
{
	private static final Log logger = LogFactory.getLog(SyncNodeMessage.class);

	private SyncNode node;

	public SyncNodeMessage(SyncNode node) 
	{
		this.node = node;
	}

	@Override
	public Message createMessage(Session session) throws JMSException 
	{
		NodeRef nodeRef = node.getNodeRef();
		TextMessage message = session.createTextMessage();

		message.setStringProperty(SynchronizationService.PROP_MESSAGE_TYPE, "node");
		
		message.setIntProperty(SyncNode.PROP_CHANGE_TYPE, node.getChangeType());
		// The node reference must be set, or the toString call fails; the receiver gets it in
		// string form.
		message.setStringProperty(SyncNode.PROP_NODE_REF, nodeRef.toString());
		
		// Entries are copied after the fixed properties, so a map key equal to one of those names
		// would replace its value.
		for (Map.Entry<String, String> entry : node.getProperties().entrySet()) 
		{
			message.setStringProperty(entry.getKey(), entry.getValue());
		}

		if (logger.isDebugEnabled()) 
		{
			logger.debug("Sending sync message " + message + " for node " + nodeRef);
		}

		return message;
	}
}
