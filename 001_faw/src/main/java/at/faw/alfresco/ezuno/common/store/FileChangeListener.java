/*
 * Callback that receives one FileChange per call.
 */
package at.faw.alfresco.ezuno.common.store;

public interface FileChangeListener {

	public void fileChanged(FileChange change);
	
	
}
