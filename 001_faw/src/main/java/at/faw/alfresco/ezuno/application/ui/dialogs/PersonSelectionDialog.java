/*
 * Searches people through the remote service, lets the user select them, and fills in each
 * selected person's availability in the background. Each selection change starts a non-blocking
 * task that looks up the user behind every selected person whose availability is still unknown,
 * then refreshes that row.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.list.ListModel;
import at.faw.alfresco.ezuno.application.ui.list.PersonLabelProvider;
import at.faw.alfresco.ezuno.model.remote.People;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Task;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class PersonSelectionDialog extends AbstractSelectionDialog<Person> {
	private RemoteService remoteService;

	public PersonSelectionDialog(RemoteService remoteService) {
		this.remoteService= remoteService;
	}
	
	@Override
	protected void onControlCreated() {
		// The preferred size is set before the base setup runs.
		getControl().setPreferredSize(new Dimension(600,350));
		
		super.onControlCreated();
	}

	@Override
	protected List<Person> loadSourceElements(String search) {
		// A blank or null search returns an empty list without calling the remote service.
		if(StringUtils.isNotBlank(search)) {
			People people = remoteService.getPeople(search);
			List<Person> persons = Arrays.asList(people.getPeople());
			return persons;
		} else {
			return Collections.emptyList();
		}
	}
	
	@Override
	protected void onSelectionChanged(JList<Person> list) {
		// The task is only scheduled here; the base handler runs right away, not after the lookup
		// finishes.
		getApplication().executeTask(new AvailabilityChecker(list), Task.BlockingScope.NONE, null);
		super.onSelectionChanged(list);
	}
	
	@Override
	protected ListCellRenderer<Person> getCellRenderer() {
		return new LabelProviderListCellRenderer<Person>(new PersonLabelProvider(getResourceMap(), true), BorderFactory.createEmptyBorder(5, 5, 2, 5));
	}
	
	protected class AvailabilityChecker extends FileMetricsProgressTask<Void> {
		private JList<Person> list;

		public AvailabilityChecker(JList<Person> list) {
			this.list = list;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			if(remoteService.isOnline()) {
				ListModel<Person> model = PersonSelectionDialog.this.getModel(list);
				int [] indices = list.getSelectedIndices();
				// At most the first 20 selected indices are checked; with 25 rows selected, the
				// last 5 keep an unknown availability.
				for(int i = 0; i < indices.length && i < 20; i++) {
					int index = indices[i];
					if(isCancelled()) {return null;}
					// Indices are checked against the current model size because the model may
					// have changed since the selection was read.
					if(index >= 0 && index < model.getSize()) {
						final Person person =  model.getElementAt(index);
						// Persons whose availability is already known are skipped, so repeated
						// selections do not fetch them again.
						if(person != null && person.isAvailable() == null) {
							User user = remoteService.getUser(person.getUserName());
							if(user != null) {
								person.setAvailable(user.isAvailable());
								// The row refresh is published as a Runnable instead of updating
								// the model from the background thread.
								publish(new Runnable () {
									@Override
									public void run() {
										model.update(index);
									}
								});
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void failed(Throwable cause) {
			
			
		}
	}
}
