/*
 * Announces a changed work context holding a root folder reference, an object path, or both. Each
 * static factory fills only one of them and leaves the other null, so listeners must check which
 * is set.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

/**
 * Application event to signal that the current work context, that is, the root element or path reference, has been changed.
 *
 */
public class WorkContextEvent extends ActionApplicationEvent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both fields start null. Calling the setters directly lets one event carry a root and a path
	 * together.
	 */
	private FolderReference root;
	private ObjectPath path;
	
	public WorkContextEvent(EventSource source) {
		super(source);
	}
	
	public void setRoot(FolderReference root) {
		this.root = root;
	}
	
	public FolderReference getRoot() {
		return root;
	}
	
	public void setPath(ObjectPath path) {
		this.path = path;
	}
	
	public ObjectPath getPath() {
		return path;
	}
	
	public static WorkContextEvent create(EventSource source, ObjectPath path) {
		WorkContextEvent event = new WorkContextEvent(source);
		event.setPath(path);
		return event;
	}
	
	public static WorkContextEvent create(EventSource source, FolderReference root) {
		WorkContextEvent event = new WorkContextEvent(source);
		event.setRoot(root);
		return event;
	}
}
