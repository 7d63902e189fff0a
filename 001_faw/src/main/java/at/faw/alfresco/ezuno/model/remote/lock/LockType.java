package at.faw.alfresco.ezuno.model.remote.lock;

/**
 * Kinds of lock a node can carry.
 */
public enum LockType {
	
	/**
	 * Read-only lock
	 */
	READ_ONLY_LOCK,
	
	/**
	 * Write lock
	 */
	WRITE_LOCK,

	/**
	 * Node lock
	 */
	NODE_LOCK;

}
