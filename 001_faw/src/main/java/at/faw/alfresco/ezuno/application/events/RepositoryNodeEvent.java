/*
 * Carries a create, modify or delete notification for one repository node, together with a string
 * property map that callers fill after construction and that the review helpers read. The node's
 * element reference is resolved lazily through a RemoteService and cached in the event. Until the
 * overload taking a service has run once, getReference() without arguments returns null.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Application event to signal that a repository node was created, modified or deleted.
 *
 */
public class RepositoryNodeEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type codes passed to the constructor. isCreate, isModify and isDelete compare against them,
	 * so any other value matches none of the three.
	 */
	public static final int TYPE_CREATE = 0;
	public static final int TYPE_MODIFY = 1;
	public static final int TYPE_DELETE = 2;
	
	private int type;
	private NodeRef nodeRef;
	private ElementReference reference;
	private Map<String, String> properties;
	
	public RepositoryNodeEvent(EventSource source, int type, NodeRef nodeRef) {
		super(source);
		this.type = type;
		this.nodeRef = nodeRef;
		properties = new HashMap<>();
	}
	
	public int getType() {
		return type;
	}
	
	public NodeRef getNodeRef() {
		return nodeRef;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * A deleted node gets a reference built only from the repository identity of its node ref,
	 * while other types ask the remote service. The result is cached in the field, so later calls
	 * ignore the service passed in.
	 */
	public ElementReference getReference(RemoteService remoteService) {
		ElementReference reference = this.reference;
		if (reference == null) {
			NodeRef nodeRef = getNodeRef();
			if (isDelete()) {
				reference = new ElementReference(remoteService.getRepository().toIdentity(nodeRef));
			} else {
				reference = remoteService.getElementReference(nodeRef);
			}
			this.reference = reference;
		}
		return reference;
	}
	
	public ElementReference getReference() {
		return reference;
	}
	
	public boolean isDelete() {
		return TYPE_DELETE == getType();
	}
	
	public boolean isCreate() {
		return TYPE_CREATE == getType();
	}
	
	public boolean isModify() {
		return TYPE_MODIFY == getType();
	}
	
	/**
	 * A missing or unrecognised faw:review value yields false. BooleanUtils accepts strings such
	 * as true, yes or on.
	 */
	public boolean isReviewable() {
		return BooleanUtils.toBoolean(getProperties().get("faw:review"));
	}
	
	/**
	 * Empty or whitespace-only values come back as null, so callers need only a null check.
	 */
	public String getReviewer() {
		return StringUtils.trimToNull(getProperties().get("faw:reviewer"));
	}
	
	public String getOriginator() {
		return StringUtils.trimToNull(getProperties().get("faw:originator"));
	}
}
