/*
 * Carries one node to synchronize: its reference, a change type code, and a map of string
 * properties that SyncNodeMessage copies into the outgoing message.
 */
package at.faw.alfresco.ezuno.sync;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public class SyncNode 
{
	public static final String PROP_NODE_REF 						= "nodeRef";		
	public static final String PROP_CHANGE_TYPE 					= "changeType";
	
	/**
	 * Sent as an int message property. In the code shown, ReviewableBinding registers only UPDATE
	 * and DELETE.
	 */
	public static final int CHANGE_TYPE_CREATE 						= 0;
	public static final int CHANGE_TYPE_UPDATE 						= 1;
	public static final int CHANGE_TYPE_DELETE 						= 2;
	
	private NodeRef nodeRef;
	private int changeType;
	
	/**
	 * Each instance gets its own map, which callers fill in place through getProperties. Values
	 * may be null.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public NodeRef getNodeRef() 
	{
		return nodeRef;
	}

	public void setNodeRef(NodeRef nodeRef) 
	{
		this.nodeRef = nodeRef;
	}

	public int getChangeType() 
	{
		return changeType;
	}

	public void setChangeType(int changeType) 
	{
		this.changeType = changeType;
	}

	public Map<String, String> getProperties() 
	{
		return properties;
	}
}
