/*
 * Registers changed nodes for synchronization, sends batches of them, and names the messageType
 * property shared by messages.
 */
package at.faw.alfresco.ezuno.sync;

import org.alfresco.service.cmr.repository.NodeRef;

public interface SynchronizationService 
{
	public static final String PROP_MESSAGE_TYPE 	= "messageType";		
	
	boolean isSynchronizationEnabled();

	SyncNode register(NodeRef node, int changeType);
	
	void sync(Iterable<SyncNode> nodes);
}
