package at.faw.alfresco.ezuno.sync.worker;

/**
 * A unit of work queued on the {@link SyncWorkerImpl}; it declares no members.
 */
public class Work {

	public Work() {
	}

}
