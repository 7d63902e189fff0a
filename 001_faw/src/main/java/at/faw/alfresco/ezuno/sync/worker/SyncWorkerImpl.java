/*
 * Periodic worker that gathers Work items in a list through addWork.
 */
package at.faw.alfresco.ezuno.sync.worker;

import java.util.ArrayList;
import java.util.List;

public class SyncWorkerImpl extends AbstractSyncWorker {

	private List<Work> works = new ArrayList<Work>();

	public void addWork(Work work) {
		works.add(work);
	}

	@Override
	protected void doWork() {
	}
}
