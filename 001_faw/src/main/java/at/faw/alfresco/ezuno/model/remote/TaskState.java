/*
 * Lists task states, each with a display id and a priority; in-progress and on-hold share 2, and
 * both end states share 3. get resolves an id through a map filled once when the enum loads.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.HashMap;
import java.util.Map;

public enum TaskState {
	
	NOT_YET_STARTED("Not Yet Started", 1),
	IN_PROGRESS("In Progress", 2),
	ON_HOLD("On Hold", 2),
	CANCELLED("Cancelled", 3),
	COMPLETED("Completed", 3);
	
	private String id;
	private int priority;
	
	private TaskState(String id, int priority) {
		this.id = id;
		this.priority = priority;
	}

	public String getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}
	
	private static Map<String, TaskState> map = new HashMap<String, TaskState>();
	
	static {
		for (TaskState operator : TaskState.values()) {
			map.put(operator.getId(), operator);
		}
	}
	
	/**
	 * Matches the display id, such as "In Progress", not the constant name; unknown ids give null.
	 */
	public static TaskState get(String id) {
		return map.get(id);
	}
}
